package org.evdevia.jackson.rpc2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * Stand-in for the JSON-RPC library's servlet: answers JSON-RPC 2.0 POSTs by calling the named
 * method of iface on target, with parameters given by position and converted, like the result,
 * by the given ObjectMapper. serviceUrl and requestThreadLocalKey are taken but not used: the
 * servlet answers where it is registered, and nothing here reads the request from a thread-local.
 */
public class JsonRpcServlet<T> extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final int PARSE_ERROR = -32700;
	public static final int INVALID_REQUEST = -32600;
	public static final int METHOD_NOT_FOUND = -32601;
	public static final int INVALID_PARAMS = -32602;
	/** An exception thrown by the called method. */
	public static final int SERVER_ERROR = -32000;

	private final Class<T> iface;
	private final transient T target;
	private final transient ObjectMapper mapper;

	public JsonRpcServlet(String serviceUrl, Class<T> iface, T target, String requestThreadLocalKey, ObjectMapper mapper) {
		this.iface = iface;
		this.target = target;
		this.mapper = mapper;
	}

	private static final class RpcError extends Exception {
		private static final long serialVersionUID = 1L;
		private final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ObjectNode answer = mapper.createObjectNode().put("jsonrpc", "2.0");
		JsonNode id = null;
		try {
			JsonNode request;
			try {
				request = mapper.readTree(req.getInputStream());
			} catch (JsonProcessingException e) {
				throw new RpcError(PARSE_ERROR, "Parse error: " + e.getOriginalMessage());
			}
			if (request == null || !request.isObject() || !request.path("method").isTextual()
					|| !"2.0".equals(request.path("jsonrpc").asText())) {
				throw new RpcError(INVALID_REQUEST, "Invalid request");
			}
			id = request.get("id");
			answer.set("result", mapper.valueToTree(call(request.get("method").asText(), request.get("params"))));
		} catch (RpcError e) {
			answer.putObject("error").put("code", e.code).put("message", e.getMessage());
		}
		answer.set("id", id);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		mapper.writeValue(resp.getOutputStream(), answer);
	}

	private Object call(String name, JsonNode params) throws RpcError {
		if (params != null && !params.isArray()) {
			throw new RpcError(INVALID_PARAMS, "Invalid params: only positional params are supported");
		}
		int n = params == null ? 0 : params.size();
		boolean named = false;
		for (Method method : iface.getMethods()) {
			if (!method.getName().equals(name)) {
				continue;
			}
			named = true;
			if (method.getParameterCount() != n) {
				continue;
			}
			Parameter[] types = method.getParameters();
			Object[] args = new Object[n];
			try {
				for (int i = 0; i < n; ++i) {
					args[i] = mapper.convertValue(params.get(i), mapper.constructType(types[i].getParameterizedType()));
				}
			} catch (IllegalArgumentException e) {
				throw new RpcError(INVALID_PARAMS, "Invalid params: " + e.getMessage());
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw new RpcError(SERVER_ERROR, String.valueOf(e.getCause()));
			} catch (IllegalAccessException e) {
				throw new RpcError(SERVER_ERROR, e.toString());
			}
		}
		throw named ? new RpcError(INVALID_PARAMS, "Invalid params: [" + name + "] takes no " + n + " params")
				: new RpcError(METHOD_NOT_FOUND, "Method not found: [" + name + "]");
	}

	@Override
	public String toString() {
		return "JsonRpcServlet [iface=" + iface.getName() + "]";
	}
}
