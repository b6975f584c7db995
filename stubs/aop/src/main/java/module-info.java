/**
 * Stand-in for the maker's AOP library, which can't be had: the ProxyFactory that 004_util calls.
 */
module org.evdevia.util.aop {
	exports org.evdevia.util.aop;
}
