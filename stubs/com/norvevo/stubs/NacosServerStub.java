package com.norvevo.stubs;

import com.alibaba.nacos.api.config.remote.request.ConfigBatchListenRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigChangeNotifyRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigPublishRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigQueryRequest;
import com.alibaba.nacos.api.config.remote.response.ConfigChangeBatchListenResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigPublishResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigQueryResponse;
import com.alibaba.nacos.api.grpc.auto.BiRequestStreamGrpc;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.grpc.auto.RequestGrpc;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.api.naming.utils.NamingUtils;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.common.utils.JacksonUtils;
import com.alibaba.nacos.common.utils.MD5Utils;
import com.alibaba.nacos.shaded.io.grpc.Server;
import com.alibaba.nacos.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.alibaba.nacos.shaded.io.grpc.stub.StreamObserver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Nacos server, for the tests only; it is not Nacos. It keeps everything in memory and
 * serves just what this library's calls need, on 127.0.0.1:
 * <ul>
 * <li>HTTP on the given port, under /nacos/v1: instance register, update, delete and beat, the
 * instance list of a service, the service list of a group, and auth/login or auth/users/login (an
 * accessToken for the configured user, refused to others); when started with a user, the /ns calls
 * are refused without a token that login handed out;</li>
 * <li>gRPC on the HTTP port + 1000, with nacos-client's own bundled gRPC server and payload classes:
 * server check, connection setup, health check, config query, config publish, batch listen, and the
 * change push to every connected client.</li>
 * </ul>
 */
public class NacosServerStub {

	/** namespace##group@@service -> ip:port:cluster -> instance */
	private final Map<String, Map<String, Instance>> services = new ConcurrentHashMap<>();

	/** dataId+group+tenant -> content */
	private final Map<String, String> configs = new ConcurrentHashMap<>();

	/**
	 * Each config publish is pushed to every stream here, whereas a Nacos server pushes a change
	 * only to the connections that listen to that config.
	 */
	private final Set<StreamObserver<Payload>> streams = ConcurrentHashMap.newKeySet();

	private final String username, password;

	/** access tokens handed out by login */
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private final HttpServer http;

	private final Server grpc;

	/** Starts on a free HTTP port whose port + 1000 is free too; username null turns auth off. */
	public NacosServerStub(String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		HttpServer httpServer = null;
		Server grpcServer = null;
		while (grpcServer == null) {
			httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			try {
				grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", httpServer.getAddress().getPort() + 1000))
						.addService(new RequestService()).addService(new StreamService()).build().start();
			} catch (IOException taken) {
				httpServer.stop(0);
			}
		}
		http = httpServer;
		grpc = grpcServer;
		http.createContext("/nacos/v1/", this::handle);
		http.start();
	}

	public String serverAddr() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		grpc.shutdownNow();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), p);
		Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		parseForm(body.hasNext() ? body.next() : "", p);
		String path = exchange.getRequestURI().getPath().substring("/nacos/v1".length());
		String call = exchange.getRequestMethod() + " " + path;
		int code = 200;
		String answer;
		try {
			if (call.equals("POST /auth/login") || call.equals("POST /auth/users/login")) {
				if (username == null || !username.equals(p.get("username")) || !password.equals(p.get("password"))) {
					throw new SecurityException("unknown user");
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				answer = "{\"accessToken\":\"" + token + "\",\"tokenTtl\":18000,\"globalAdmin\":false}";
			} else if (username != null && path.startsWith("/ns/") && !tokens.contains(token(exchange, p))) {
				throw new SecurityException("token invalid");
			} else if (call.equals("POST /ns/instance")) {
				Instance instance = new Instance();
				instance.setServiceName(p.get("serviceName"));
				update(instance, p);
				service(p).put(key(instance), instance);
				answer = "ok";
			} else if (call.equals("PUT /ns/instance")) {
				Instance instance = service(p).get(key(p));
				if (instance == null) {
					throw new IllegalArgumentException("instance not exist");
				}
				update(instance, p);
				answer = "ok";
			} else if (call.equals("DELETE /ns/instance")) {
				service(p).remove(key(p));
				answer = "ok";
			} else if (call.equals("PUT /ns/instance/beat")) {
				answer = service(p).containsKey(key(p)) ? "{\"clientBeatInterval\":5000,\"code\":10200}" : "{\"code\":20404}";
			} else if (call.equals("GET /ns/instance/list")) {
				ServiceInfo info = new ServiceInfo(grouped(p), p.get("clusters"));
				info.setHosts(new ArrayList<>(service(p).values()));
				answer = JacksonUtils.toJson(info);
			} else if (call.equals("GET /ns/service/list")) {
				String prefix = p.getOrDefault("namespaceId", "public") + "##" + group(p.get("groupName")) + "@@";
				List<String> names = new ArrayList<>();
				for (String name : new TreeSet<>(services.keySet())) {
					if (name.startsWith(prefix)) {
						names.add(name.substring(prefix.length()));
					}
				}
				int size = Integer.parseInt(p.getOrDefault("pageSize", "100"));
				int from = Math.min(names.size(), (Integer.parseInt(p.getOrDefault("pageNo", "1")) - 1) * size);
				answer = JacksonUtils.toJson(Collections.singletonMap("count", names.size())).replace("}",
						",\"doms\":" + JacksonUtils.toJson(names.subList(from, Math.min(names.size(), from + size))) + "}");
			} else {
				code = 404;
				answer = "no such api: " + call;
			}
		} catch (SecurityException e) {
			code = 403;
			answer = e.getMessage();
		} catch (RuntimeException e) {
			code = 400;
			answer = e.getMessage();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The token of a "Bearer" Authorization header, else the accessToken parameter. */
	private static String token(HttpExchange exchange, Map<String, String> p) {
		String bearer = exchange.getRequestHeaders().getFirst("Authorization");
		return bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : p.getOrDefault("accessToken", "");
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static String group(String group) {
		return group == null || group.isEmpty() ? "DEFAULT_GROUP" : group;
	}

	private static String grouped(Map<String, String> p) {
		String name = p.get("serviceName");
		return name.contains("@@") ? name : NamingUtils.getGroupedName(name, group(p.get("groupName")));
	}

	private Map<String, Instance> service(Map<String, String> p) {
		return services.computeIfAbsent(p.getOrDefault("namespaceId", "public") + "##" + grouped(p), k -> new ConcurrentHashMap<>());
	}

	private static String cluster(String cluster) {
		return cluster == null || cluster.isEmpty() ? "DEFAULT" : cluster;
	}

	private static String key(Instance instance) {
		return instance.getIp() + ":" + instance.getPort() + ":" + instance.getClusterName();
	}

	private static String key(Map<String, String> p) {
		return p.get("ip") + ":" + p.get("port") + ":" + cluster(p.get("clusterName"));
	}

	private static void update(Instance instance, Map<String, String> p) {
		instance.setIp(p.get("ip"));
		instance.setPort(Integer.parseInt(p.get("port")));
		instance.setClusterName(cluster(p.get("clusterName")));
		instance.setWeight(Double.parseDouble(p.getOrDefault("weight", "1")));
		instance.setEnabled(Boolean.parseBoolean(p.getOrDefault("enabled", p.getOrDefault("enable", "true"))));
		instance.setHealthy(Boolean.parseBoolean(p.getOrDefault("healthy", "true")));
		instance.setEphemeral(Boolean.parseBoolean(p.getOrDefault("ephemeral", "true")));
		if (p.get("metadata") != null && !p.get("metadata").isEmpty()) {
			instance.setMetadata(JacksonUtils.toObj(p.get("metadata"), Map.class));
		}
	}

	// ---------------------------------------------------------------- gRPC

	private static String configKey(String dataId, String group, String tenant) {
		return dataId + "+" + group(group) + "+" + (tenant == null ? "" : tenant);
	}

	private Response answer(Request request) {
		if (request instanceof ServerCheckRequest) {
			return new ServerCheckResponse(UUID.randomUUID().toString());
		}
		if (request instanceof HealthCheckRequest) {
			return new HealthCheckResponse();
		}
		if (request instanceof ConfigQueryRequest) {
			ConfigQueryRequest query = (ConfigQueryRequest) request;
			String content = configs.get(configKey(query.getDataId(), query.getGroup(), query.getTenant()));
			if (content == null) {
				return ConfigQueryResponse.buildFailResponse(ConfigQueryResponse.CONFIG_NOT_FOUND, "config data not exist");
			}
			ConfigQueryResponse response = ConfigQueryResponse.buildSuccessResponse(content);
			response.setMd5(MD5Utils.md5Hex(content, "UTF-8"));
			response.setContentType("properties");
			return response;
		}
		if (request instanceof ConfigPublishRequest) {
			ConfigPublishRequest publish = (ConfigPublishRequest) request;
			configs.put(configKey(publish.getDataId(), publish.getGroup(), publish.getTenant()), publish.getContent());
			Payload push = GrpcUtils.convert(ConfigChangeNotifyRequest.build(publish.getDataId(), group(publish.getGroup()), publish.getTenant()));
			for (StreamObserver<Payload> stream : streams) {
				synchronized (stream) {
					stream.onNext(push);
				}
			}
			return ConfigPublishResponse.buildSuccessResponse();
		}
		if (request instanceof ConfigBatchListenRequest) {
			ConfigChangeBatchListenResponse response = new ConfigChangeBatchListenResponse();
			for (ConfigBatchListenRequest.ConfigListenContext c : ((ConfigBatchListenRequest) request).getConfigListenContexts()) {
				String content = configs.get(configKey(c.getDataId(), c.getGroup(), c.getTenant()));
				String md5 = content == null ? "" : MD5Utils.md5Hex(content, "UTF-8");
				if (!md5.equals(c.getMd5() == null ? "" : c.getMd5())) {
					response.addChangeConfig(c.getDataId(), c.getGroup(), c.getTenant());
				}
			}
			return response;
		}
		// Naming calls over gRPC, such as instance registration or service subscription, get this
		// error here, whereas a Nacos 2 server serves them. The naming side is served only over
		// HTTP.
		return ErrorResponse.build(501, "not served by this stand-in: " + request.getClass().getSimpleName());
	}

	private class RequestService extends RequestGrpc.RequestImplBase {
		@Override
		public void request(Payload payload, StreamObserver<Payload> out) {
			Request request = (Request) GrpcUtils.parse(payload);
			Response response = answer(request);
			response.setRequestId(request.getRequestId());
			out.onNext(GrpcUtils.convert(response));
			out.onCompleted();
		}
	}

	/** The client's bi-stream: it sends the connection setup and the answers to pushes; pushes go back on it. */
	private class StreamService extends BiRequestStreamGrpc.BiRequestStreamImplBase {
		@Override
		public StreamObserver<Payload> requestBiStream(StreamObserver<Payload> out) {
			streams.add(out);
			return new StreamObserver<Payload>() {
				// Payloads from the client are dropped, the connection setup and the acks to
				// pushes included, whereas a Nacos server registers the connection on setup and
				// handles the acks.
				public void onNext(Payload payload) {
				}

				public void onError(Throwable t) {
					streams.remove(out);
				}

				public void onCompleted() {
					streams.remove(out);
					out.onCompleted();
				}
			};
		}
	}
}
