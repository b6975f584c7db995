/**
 * Stand-in for the maker's JSON-RPC 2.0 library, which can't be had: the JsonRpcServlet that
 * 004_util calls. Its public API uses servlets and Jackson, so it passes both on.
 */
module org.evdevia.jackson.rpc2 {
	requires transitive jakarta.servlet;
	requires transitive com.fasterxml.jackson.databind;

	exports org.evdevia.jackson.rpc2;
}
