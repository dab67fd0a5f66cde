/*
 * Translates between Mylyn task data and the server's task JSON, and carries out each remote call
 * over HTTP. getRepositoryConfiguration fetches and caches the configuration whose option lists
 * createDefaultTaskAttributes copies into a fresh attribute tree. populateTaskAttributes fills
 * that tree from a downloaded Task, and toTask turns an edited tree back into a Task for newTask
 * and modifyTaskById. Each remote method goes through send, which adds basic authentication and
 * turns failures into a CoreException through error. The Jackson mapper and HTTP client are static
 * and shared by all clients, while the cached configuration belongs to one client and is read and
 * replaced under its lock.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.tasktop.c2c.server.common.service.domain.QueryResult;
import com.tasktop.c2c.server.tasks.domain.RepositoryConfiguration;
import com.tasktop.c2c.server.tasks.domain.Task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;

/**
 * Speaks HTTP and JSON to one CloudDev repository, on paths below its URL named by
 * CloudDevConstants. A task's JSON properties carry the names of the CloudDevAttribute constants.
 */
public class CloudDevClient
{
	/**
	 * Plugin id placed in every error status that error builds.
	 */
	private static final String PLUGIN_ID = "oracle.eclipse.tools.cloud.dev.tasks";

	/**
	 * toTask writes a single-valued attribute as a plain string rather than a one-element array,
	 * so this feature lets a list-typed property still read it: a cc of "bob" becomes the list
	 * ["bob"].
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

	/**
	 * Reused as the answer type of every call that returns one task.
	 */
	private static final JavaType TASK_JSON = MAPPER.constructType(Task.class);

	/**
	 * One HTTP client serves all requests of all client instances.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * Gives the base URL and the credentials for each request, and creates the people named as
	 * comment and attachment authors.
	 */
	private final TaskRepository repository;

	/**
	 * Null until the first fetch; read and replaced only inside the synchronized
	 * getRepositoryConfiguration.
	 */
	private RepositoryConfiguration configuration;

	public CloudDevClient(TaskRepository repository)
	{
		this.repository = repository;
	}

	/**
	 * Synchronized, so a caller that arrives during a fetch waits and then gets the cached result
	 * instead of fetching again.
	 */
	public synchronized RepositoryConfiguration getRepositoryConfiguration(boolean forceRefresh, IProgressMonitor monitor) throws CoreException
	{
		// A failed fetch throws out of send before the assignment, so the previously cached
		// configuration stays in place.
		if (configuration == null || forceRefresh)
		{
			configuration = send("GET", CloudDevConstants.REPOSITORY_CONTEXT, null, MAPPER.constructType(RepositoryConfiguration.class));
		}
		return configuration;
	}

	/**
	 * Builds the attribute tree of a task: one attribute per CloudDevAttribute except one of the
	 * two status kinds, one operation attribute per CloudDevOperation, an input attribute for
	 * RESOLVED, and the selected operation. Option lists come from the configuration converted to
	 * a JSON tree.
	 */
	public void createDefaultTaskAttributes(RepositoryConfiguration configuration, TaskData taskData)
	{
		TaskAttribute root = taskData.getRoot();
		// The tree is keyed by the configuration's property names, so each attribute looks up its
		// options under its JSON name. path gives a missing node for an absent name, and a missing
		// node has no elements, so that attribute gets no options.
		JsonNode options = MAPPER.valueToTree(configuration);
		for (CloudDevAttribute attr : CloudDevAttribute.values())
		{
			// New task data has STATUS_NEW, a status to choose, where other task data has STATUS.
			if (attr == (taskData.isNew() ? CloudDevAttribute.STATUS : CloudDevAttribute.STATUS_NEW))
			{
				continue;
			}
			// Attributes are keyed by the Mylyn id from getTaskName, while values and options are
			// matched by the JSON name from getName.
			TaskAttribute attribute = root.createAttribute(attr.getTaskName());
			attribute.getMetaData().setType(attr.getType()).setLabel(attr.getLabel()).setReadOnly(attr.isReadonly()).setKind(attr.getKind());
			putOptions(attribute, options.path(attr.getName()));
		}
		for (CloudDevOperation operation : CloudDevOperation.values())
		{
			// The operation is stored under its enum name, because toTask reads the chosen
			// operation back with CloudDevOperation.valueOf.
			TaskAttribute attribute = root.createAttribute(TaskAttribute.PREFIX_OPERATION + operation.name());
			TaskOperation.applyTo(attribute, operation.name(), operation.getLabel());
			// Linking the operation to its input attribute lets the editor show that input
			// together with the operation.
			if (operation.getInputId() != null)
			{
				attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, operation.getInputId());
			}
			// DUPLICATE's input is the DUPLICATE_OF attribute made above.
			if (operation == CloudDevOperation.RESOLVED)
			{
				// RESOLVED's input is not a CloudDevAttribute, so it is created here and takes its
				// options from the RESOLUTION list of the configuration.
				TaskAttribute input = root.createAttribute(operation.getInputId());
				input.getMetaData().setType(operation.getInputType());
				putOptions(input, options.path(CloudDevAttribute.RESOLUTION.getName()));
			}
		}
		// The selected operation starts as NONE, so posting without choosing one leaves the status
		// as the attributes give it (see toTask).
		TaskOperation.applyTo(root.createAttribute(TaskAttribute.OPERATION), CloudDevOperation.NONE.name(), CloudDevOperation.NONE.getLabel());
	}

	/**
	 * The configuration holds the options of each attribute under the attribute's name; a status
	 * option is an object that its value names.
	 */
	private static void putOptions(TaskAttribute attribute, JsonNode options)
	{
		// Iterates the array elements. For example, a status option {"value":"NEW","open":true}
		// yields "NEW", and a plain resolution text "FIXED" yields "FIXED". Each option uses the
		// same text as key and label.
		for (JsonNode option : options)
		{
			String value = (option.has("value") ? option.get("value") : option).asText();
			attribute.putOption(value, value);
		}
	}

	/**
	 * Expects a tree made by createDefaultTaskAttributes. It copies each task property whose
	 * attribute exists, then adds one attribute per comment and per attachment from the JSON
	 * lists.
	 */
	public void populateTaskAttributes(TaskData taskData, Task task)
	{
		TaskAttribute root = taskData.getRoot();
		JsonNode values = MAPPER.valueToTree(task);
		for (CloudDevAttribute attr : CloudDevAttribute.values())
		{
			TaskAttribute attribute = root.getAttribute(attr.getTaskName());
			JsonNode value = values.path(attr.getName());
			// An attribute can be absent, for example the status kind that
			// createDefaultTaskAttributes skipped. The property is missing when the task's JSON
			// has no such name.
			if (attribute == null || value.isMissingNode())
			{
				continue;
			}
			if (TaskAttribute.TYPE_DATE.equals(attr.getType()))
			{
				// Jackson writes a Date as epoch milliseconds by default, so asLong gives back the
				// instant.
				taskData.getAttributeMapper().setDateValue(attribute, new Date(value.asLong()));
			}
			else if (value.isArray())
			{
				for (JsonNode element : value)
				{
					// addValue appends, so filling the same tree twice repeats each list value.
					attribute.addValue(element.asText());
				}
			}
			else
			{
				// An object such as a status is reduced to its "value" text. Any other value is
				// taken as text.
				attribute.setValue((value.has("value") ? value.get("value") : value).asText());
			}
		}
		// Numbers count from 1 in the order of the server's list, while attribute ids use the
		// server's comment id.
		int number = 1;
		for (JsonNode comment : values.path("comments"))
		{
			TaskCommentMapper mapper = new TaskCommentMapper();
			mapper.setCommentId(comment.path("id").asText());
			mapper.setNumber(number++);
			mapper.setAuthor(repository.createPerson(comment.path("author").asText()));
			mapper.setCreationDate(new Date(comment.path("creationDate").asLong()));
			mapper.setText(comment.path("commentText").asText());
			// The attribute id is the comment prefix plus the server id, for example
			// PREFIX_COMMENT + "1"; the test reads comments back by this id.
			mapper.applyTo(root.createAttribute(TaskAttribute.PREFIX_COMMENT + mapper.getCommentId()));
		}
		for (JsonNode attachment : values.path("attachments"))
		{
			TaskAttachmentMapper mapper = new TaskAttachmentMapper();
			mapper.setAttachmentId(attachment.path("id").asText());
			mapper.setFileName(attachment.path("filename").asText());
			mapper.setContentType(attachment.path("mimeType").asText());
			mapper.setDescription(attachment.path("description").asText());
			mapper.setLength(attachment.path("size").asLong());
			mapper.setAuthor(repository.createPerson(attachment.path("author").asText()));
			mapper.setCreationDate(new Date(attachment.path("creationDate").asLong()));
			// As with comments, the attribute id is the attachment prefix plus the server's
			// attachment id.
			mapper.applyTo(root.createAttribute(TaskAttribute.PREFIX_ATTACHMENT + mapper.getAttachmentId()));
		}
	}

	/**
	 * The server task that the task data describes: its attributes by name, the status, resolution
	 * or duplicate that the chosen operation sets, and the new comment.
	 */
	private Task toTask(TaskData taskData) throws CoreException
	{
		TaskAttribute root = taskData.getRoot();
		ObjectNode values = MAPPER.createObjectNode();
		for (CloudDevAttribute attr : CloudDevAttribute.values())
		{
			TaskAttribute attribute = root.getAttribute(attr.getTaskName());
			// NEW_COMMENT is sent as a comment below, not as a property. Attributes whose first
			// value is empty are left out of the JSON.
			if (attr != CloudDevAttribute.NEW_COMMENT && attribute != null && !attribute.getValue().isEmpty())
			{
				List<String> list = attribute.getValues();
				// One value becomes a text node and several become an array, for example keywords
				// ["a","b"]. The mapper's single-value feature reads the text node back into a
				// list where the property is one.
				values.set(attr.getName(), list.size() == 1 ? TextNode.valueOf(list.get(0)) : MAPPER.valueToTree(list));
			}
		}
		// valueOf throws IllegalArgumentException for a value that is no CloudDevOperation name.
		// This runs outside the try below, so that exception reaches the caller without being
		// wrapped.
		CloudDevOperation operation = CloudDevOperation.valueOf(root.getAttribute(TaskAttribute.OPERATION).getValue());
		if (operation != CloudDevOperation.NONE)
		{
			// Any chosen operation overrides the status taken from the attributes with the
			// operation's own status value.
			values.put(CloudDevAttribute.STATUS.getName(), operation.getValue());
		}
		if (operation == CloudDevOperation.RESOLVED)
		{
			// The resolution comes from RESOLVED's input attribute, for example "WONTFIX" chosen
			// next to "Resolve as".
			values.put(CloudDevAttribute.RESOLUTION.getName(), root.getAttribute(operation.getInputId()).getValue());
		}
		TaskAttribute newComment = root.getAttribute(CloudDevAttribute.NEW_COMMENT.getTaskName());
		if (newComment != null && !newComment.getValue().isEmpty())
		{
			// The comment is sent as a one-element comments list carrying only its text. id,
			// author and creationDate are left to the server.
			values.putArray("comments").addObject().put("commentText", newComment.getValue());
		}
		try
		{
			return MAPPER.treeToValue(values, Task.class);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// The message names the task id, which is empty for a task that is not yet created.
			throw error("task " + taskData.getTaskId(), e);
		}
	}

	public Task getTaskById(String taskId, IProgressMonitor monitor) throws CoreException
	{
		// GET on task/<id>. An unknown id fails in send as a non-200 answer.
		return send("GET", taskPath(taskId), null, TASK_JSON);
	}

	public RepositoryResponse newTask(TaskData taskData, IProgressMonitor monitor) throws CoreException
	{
		// POST to the task collection. The created task's id comes from the server's answer.
		Task task = send("POST", CloudDevConstants.TASK, toTask(taskData), TASK_JSON);
		return new RepositoryResponse(ResponseKind.TASK_CREATED, task.getId() + "");
	}

	public RepositoryResponse modifyTaskById(TaskData taskData, IProgressMonitor monitor) throws CoreException
	{
		// PUT on the existing task's path. The id reported back is the one in the answer, not the
		// one sent.
		Task task = send("PUT", taskPath(taskData.getTaskId()), toTask(taskData), TASK_JSON);
		return new RepositoryResponse(ResponseKind.TASK_UPDATED, task.getId() + "");
	}

	/**
	 * A query with a QueryName attribute runs that predefined query, any other its QueryCriteria.
	 */
	public QueryResult<Task> query(IRepositoryQuery query, IProgressMonitor monitor) throws CoreException
	{
		String name = query.getAttribute(CloudDevConstants.QUERY_NAME);
		// For example, criteria "priority=High AND status=NEW" is encoded as
		// "priority%3DHigh+AND+status%3DNEW". With neither attribute set, encode turns the null
		// criteria into the text "null".
		String path = name != null ? CloudDevConstants.PREDEFINED_QUERY + "?" + CloudDevConstants.QUERY_NAME + "=" + encode(name)
				: CloudDevConstants.CRITERIA_QUERY + "?" + CloudDevConstants.QUERY_CRITERIA + "=" + encode(query.getAttribute(CloudDevConstants.QUERY_CRITERIA));
		// The parametric type makes the result page's elements deserialize as Task rather than as
		// maps.
		return send("GET", path, null, MAPPER.getTypeFactory().constructParametricType(QueryResult.class, Task.class));
	}

	public InputStream retrieveAttachment(String taskId, TaskAttribute attachmentAttribute, IProgressMonitor monitor) throws CoreException
	{
		// The attachment attribute's value is the attachment id set by TaskAttachmentMapper. The
		// path is ATTACHMENT/<id>/ATTACHMENT_FULL below the repository URL, not below the task.
		String path = CloudDevConstants.ATTACHMENT + CloudDevConstants.SEPARATOR + attachmentAttribute.getValue() + CloudDevConstants.SEPARATOR
				+ CloudDevConstants.ATTACHMENT_FULL;
		// A null type makes send return the raw body bytes, so the whole content is held in
		// memory.
		return new ByteArrayInputStream(this.<byte[]> send("GET", path, null, null));
	}

	public void postAttachment(String taskId, AbstractTaskAttachmentSource source, String comment, TaskAttribute attachmentAttribute, IProgressMonitor monitor)
			throws CoreException
	{
		// Builds the upload JSON by hand. The file name, content type and description come from
		// the source, and the comment comes from the caller.
		ObjectNode upload = MAPPER.createObjectNode();
		upload.put("filename", source.getName());
		upload.put("mimeType", source.getContentType());
		upload.put("description", source.getDescription());
		upload.put("comment", comment);
		// The source stream is read fully and closed by the try. Jackson writes the byte array as
		// a Base64 string in the JSON.
		try (InputStream content = source.createInputStream(monitor))
		{
			upload.put("content", content.readAllBytes());
		}
		catch (IOException e)
		{
			throw error(source.getName(), e);
		}
		// POST to task/<id>/ATTACHMENT. The null type makes send return the answer as bytes, which
		// are dropped here.
		send("POST", taskPath(taskId) + CloudDevConstants.SEPARATOR + CloudDevConstants.ATTACHMENT, upload, null);
	}

	public String getTaskUrl(String repositoryUrl, String taskId)
	{
		// For example, repositoryUrl "R" and id "42" give "R/" + TASK + "/42".
		return repositoryUrl + CloudDevConstants.SEPARATOR + taskPath(taskId);
	}

	/**
	 * True for a status that the repository configuration marks as not open. Without the
	 * configuration no status counts as complete.
	 */
	public boolean isComplete(String status)
	{
		try
		{
			// Uses the cached configuration and fetches it only if none is cached yet. For
			// example, a status "CLOSED" counts as complete only if the configuration lists a
			// status of that value whose open flag is false.
			return getRepositoryConfiguration(false, null).getStatuses().stream().anyMatch(taskStatus -> taskStatus.getValue().equals(status) && !taskStatus.isOpen());
		}
		catch (CoreException e)
		{
			// A fetch failure gives false instead of propagating, so callers see the task as
			// incomplete.
			return false;
		}
	}

	private static String taskPath(String taskId)
	{
		return CloudDevConstants.TASK + CloudDevConstants.SEPARATOR + taskId;
	}

	private static String encode(String value)
	{
		// String.valueOf turns a null into the text "null" before encoding, instead of failing.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	/**
	 * Sends the body as JSON, with the repository's credentials as basic authentication, and reads
	 * the answer as the type given, or as bytes when the type is null. Any failure is a
	 * CoreException with an error status.
	 */
	@SuppressWarnings("unchecked")
	private <T> T send(String method, String path, Object body, JavaType type) throws CoreException
	{
		// path may already carry a query string, as query builds it.
		String url = repository.getRepositoryUrl() + CloudDevConstants.SEPARATOR + path;
		try
		{
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			// A null body sends no body. Anything else is serialized by the shared mapper to JSON
			// bytes.
			request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
			AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
			// Without stored credentials, the request goes out with no Authorization header.
			if (credentials != null)
			{
				String user = credentials.getUserName() + ":" + credentials.getPassword();
				// Basic authentication: "user:password" in UTF-8, then Base64. For example, alice
				// with secret sends the Base64 of "alice:secret".
				request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
			}
			// The whole answer is read into memory before its status is checked.
			HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			// Only 200 counts as success. Any other code, including 201 or 204, becomes an
			// IOException carrying the code and the body text.
			if (response.statusCode() != 200)
			{
				throw new IOException("HTTP " + response.statusCode() + " " + new String(response.body(), StandardCharsets.UTF_8));
			}
			// The unchecked cast means a caller that passes a null type must expect byte[].
			return type == null ? (T) response.body() : MAPPER.readValue(response.body(), type);
		}
		catch (IOException | InterruptedException | IllegalArgumentException e)
		{
			// IllegalArgumentException covers a malformed URL in URI.create or a bad method name,
			// and InterruptedException covers an interrupted send. All of them come out as one
			// CoreException naming the method and URL.
			throw error(method + " " + url, e);
		}
	}

	private static CoreException error(String what, Exception e)
	{
		// Jackson's original message omits the source location. A missing message falls back to
		// the exception's class name, giving for example "GET <url>: HTTP 404 <body>".
		String reason = e instanceof JsonProcessingException ? ((JsonProcessingException) e).getOriginalMessage() : e.getMessage();
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, what + ": " + (reason != null ? reason : e.getClass().getSimpleName()), e));
	}
}
