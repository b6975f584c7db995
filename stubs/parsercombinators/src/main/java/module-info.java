/**
 * Stand-in for the maker's parser combinator library, which can't be had: the parse error types
 * and the string input that the SSH console uses, nothing else.
 */
module org.evdevia.parsercombinators {
	exports org.evdevia.parsercombinators;
	exports org.evdevia.parsercombinators.string;
}
