// Stand-in for the CloudDev task server: HTTP and JSON on 127.0.0.1 at the port given, tasks,
// comments and attachments in memory. Below http://127.0.0.1:PORT/s/PROJECT/tasks it answers
//   GET repositoryContext; POST task; GET or PUT task/ID (an unknown task is a 404);
//   GET findTasksWithQuery?QueryName=ALL or OPEN;
//   GET findTasksWithCriteria?QueryCriteria=TERMS, terms PROPERTY=VALUE joined by " AND " (as
//     "status=NEW AND priority=High", a status by its value; open=true for an open status);
//   POST task/ID/attachment {filename, mimeType, description, comment, content (base64)};
//   GET attachment/ID/full, the content.
// The user name of basic authentication becomes reporter and author; nothing is checked.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.TreeMap;

public class TaskServer
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The predefined queries, as criteria.
	 */
	private static final Map<String, String> QUERIES = Map.of("ALL", "", "OPEN", "open=true");

	private final ObjectNode configuration = MAPPER.createObjectNode();

	private final Map<String, Map<Integer, ObjectNode>> projects = new HashMap<String, Map<Integer, ObjectNode>>();

	private final Map<Integer, byte[]> contents = new HashMap<Integer, byte[]>();

	private int lastTaskId;

	private int lastId;

	private final HttpServer server;

	public TaskServer(int port) throws IOException
	{
		ArrayNode statuses = configuration.putArray("status");
		List<String> values = List.of("NEW", "UNCONFIRMED", "ASSIGNED", "REOPENED", "RESOLVED", "VERIFIED", "CLOSED", "DUPLICATE");
		for (int i = 0; i < values.size(); i++)
		{
			// The first four are open.
			statuses.addObject().put("value", values.get(i)).put("open", i < 4);
		}
		configuration.putPOJO("resolution", List.of("FIXED", "INVALID", "WONTFIX", "WORKSFORME"));
		configuration.putPOJO("priority", List.of("High", "Normal", "Low"));
		configuration.putPOJO("severity", List.of("critical", "major", "normal", "minor"));
		configuration.putPOJO("product", List.of("Default"));
		configuration.putPOJO("component", List.of("Default", "Documentation"));
		configuration.putPOJO("milestone", List.of("---", "1.0", "2.0"));
		configuration.putPOJO("iteration", List.of("---", "Sprint 1", "Sprint 2"));
		configuration.putPOJO("taskType", List.of("Defect", "Feature", "Task"));
		configuration.putPOJO("keywords", List.of("regression", "ui", "performance"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/s/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		TaskServer server = new TaskServer(Integer.parseInt(args[0]));
		System.out.println("Task server on http://127.0.0.1:" + server.getPort() + "/s/PROJECT/tasks");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		int code = 200;
		byte[] answer;
		try
		{
			// "", "s", PROJECT, "tasks", then the path words
			String[] path = exchange.getRequestURI().getPath().split("/", 5);
			if (path.length < 5 || !"tasks".equals(path[3]))
			{
				throw new NoSuchElementException("not a repository path");
			}
			Map<Integer, ObjectNode> tasks = projects.computeIfAbsent(path[2], project -> new TreeMap<Integer, ObjectNode>());
			String id = path[4].replaceAll("\\D+", " ").trim();
			String route = exchange.getRequestMethod() + " " + path[4].replaceAll("\\d+", "ID");
			String user = user(exchange);
			JsonNode body = MAPPER.readTree(exchange.getRequestBody());
			Object result = switch (route)
			{
			case "GET repositoryContext" -> configuration;
			case "POST task" -> save(tasks, (ObjectNode) body, null, user);
			case "GET task/ID" -> find(tasks, id);
			case "PUT task/ID" -> save(tasks, (ObjectNode) body, find(tasks, id), user);
			case "POST task/ID/attachment" -> attach(tasks, find(tasks, id), body, user);
			case "GET attachment/ID/full" -> contents.get(Integer.valueOf(id));
			case "GET findTasksWithQuery", "GET findTasksWithCriteria" -> query(tasks, exchange.getRequestURI().getRawQuery());
			default -> null;
			};
			if (result == null)
			{
				throw new NoSuchElementException("no " + route);
			}
			answer = result instanceof byte[] ? (byte[]) result : MAPPER.writeValueAsBytes(result);
		}
		catch (NoSuchElementException e)
		{
			code = 404;
			answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
		}
		catch (RuntimeException | IOException e)
		{
			code = 400;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static String user(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// "Basic " and the base64 of USER:PASSWORD
		return authorization == null ? "anonymous" : new String(Base64.getDecoder().decode(authorization.substring(6))).split(":")[0];
	}

	private static ObjectNode find(Map<Integer, ObjectNode> tasks, String id)
	{
		return Optional.ofNullable(tasks.get(Integer.valueOf(id))).orElseThrow(() -> new NoSuchElementException("no task " + id));
	}

	/**
	 * Stores a new task, or the change of an old one: the server keeps id, creation date,
	 * reporter, comments and attachments, bumps version and modification date, appends the comments
	 * that the task brings, and takes its status from the configuration.
	 */
	private ObjectNode save(Map<Integer, ObjectNode> tasks, ObjectNode task, ObjectNode old, String user)
	{
		long now = System.currentTimeMillis();
		String value = task.path("status").path("value").asText("NEW");
		JsonNode status = null;
		for (JsonNode candidate : configuration.get("status"))
		{
			status = candidate.get("value").asText().equals(value) ? candidate : status;
		}
		if (status == null)
		{
			throw new IllegalArgumentException("unknown status " + value);
		}
		task.set("status", status);
		ArrayNode comments = old == null ? MAPPER.createArrayNode() : (ArrayNode) old.get("comments");
		for (JsonNode comment : task.path("comments"))
		{
			comments.addObject().put("id", ++lastId).put("author", user).put("creationDate", now).put("commentText", comment.path("commentText").asText());
		}
		task.set("comments", comments);
		task.set("attachments", old == null ? MAPPER.createArrayNode() : old.get("attachments"));
		task.put("id", old == null ? ++lastTaskId : old.get("id").asInt());
		task.put("version", String.valueOf(old == null ? 1 : old.get("version").asInt() + 1));
		task.put("creationDate", old == null ? now : old.get("creationDate").asLong());
		task.put("reporter", old == null ? user : old.get("reporter").asText());
		task.put("modifiedDate", now);
		tasks.put(task.get("id").asInt(), task);
		return task;
	}

	/**
	 * Adds the attachment, and its comment when there is one, as a change of the task.
	 */
	private ObjectNode attach(Map<Integer, ObjectNode> tasks, ObjectNode task, JsonNode upload, String user) throws IOException
	{
		byte[] content = upload.path("content").binaryValue();
		contents.put(++lastId, content);
		((ArrayNode) task.get("attachments")).addObject().put("id", lastId).put("filename", upload.path("filename").asText())
				.put("mimeType", upload.path("mimeType").asText()).put("description", upload.path("description").asText(null)).put("size", content.length)
				.put("author", user).put("creationDate", System.currentTimeMillis());
		ObjectNode change = task.deepCopy();
		ArrayNode comments = change.putArray("comments");
		if (!upload.path("comment").asText("").isEmpty())
		{
			comments.addObject().put("commentText", upload.get("comment").asText());
		}
		return save(tasks, change, task, user);
	}

	private static Map<String, Object> query(Map<Integer, ObjectNode> tasks, String rawQuery)
	{
		String[] parameter = URLDecoder.decode(String.valueOf(rawQuery), StandardCharsets.UTF_8).split("=", 2);
		String terms = parameter[0].equals("QueryCriteria") ? parameter[1] : QUERIES.get(parameter[parameter.length - 1]);
		if (terms == null)
		{
			throw new IllegalArgumentException("unknown query " + rawQuery);
		}
		List<String> criteria = terms.isEmpty() ? List.of() : Arrays.asList(terms.split(" AND "));
		return Map.of("resultPage", tasks.values().stream().filter(task -> criteria.stream().allMatch(term -> matches(task, term))).toArray());
	}

	private static boolean matches(ObjectNode task, String term)
	{
		String[] pair = term.split("=", 2);
		if (pair.length < 2)
		{
			throw new IllegalArgumentException("not PROPERTY=VALUE: " + term);
		}
		JsonNode value = pair[0].equals("open") ? task.path("status").path("open") : task.path(pair[0]);
		return (value.has("value") ? value.get("value") : value).asText().equals(pair[1]);
	}
}
