// Stand-in for the host, Mylyn's task list and task editor: it makes the task repository and a
// repository manager with the connector added and its client manager as listener, as the host
// does when it loads a connector, then makes the host's calls for one command (see README.md).
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tasktop.c2c.server.tasks.domain.RepositoryConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.cloud.dev.tasks.CloudDevAttribute;
import oracle.eclipse.tools.cloud.dev.tasks.CloudDevConstants;
import oracle.eclipse.tools.cloud.dev.tasks.CloudDevOperation;
import oracle.eclipse.tools.cloud.dev.tasks.CloudDevRepositoryConnector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

public class CloudDevHost
{
	private static final IProgressMonitor MONITOR = new NullProgressMonitor();

	public static void main(String[] args) throws Exception
	{
		try
		{
			run(new ArrayList<String>(Arrays.asList(args)));
		}
		catch (CoreException e)
		{
			exit(e.getStatus().getMessage());
		}
		catch (IndexOutOfBoundsException e)
		{
			exit("usage: CloudDevHost [-u USER:PASSWORD] URL COMMAND ARGUMENTS...");
		}
		catch (IllegalArgumentException | IOException e)
		{
			exit(e.getMessage());
		}
	}

	private static void exit(String message)
	{
		System.err.println(message);
		System.exit(1);
	}

	/**
	 * Mylyn takes the repository URL and credentials from its saved repositories; this host takes
	 * them from the command line instead, with an optional -u USER:PASSWORD ahead of the URL.
	 */
	private static void run(List<String> args) throws Exception
	{
		String[] credentials = null;
		if (args.get(0).equals("-u"))
		{
			args.remove(0);
			credentials = args.remove(0).split(":", 2);
		}
		String url = args.get(0);
		TaskRepository repository = new TaskRepository("CloudDev", url);
		if (credentials != null)
		{
			repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials(credentials[0], credentials[1]), false);
		}
		CloudDevRepositoryConnector connector = new CloudDevRepositoryConnector();
		TaskRepositoryManager manager = new TaskRepositoryManager();
		manager.addRepositoryConnector(connector);
		manager.addListener(connector.getCloudDevClientManager());
		manager.addRepository(repository);
		String command = args.get(1);
		TaskTask task = new TaskTask("CloudDev", url, args.size() > 2 ? args.get(2) : "");
		TaskData taskData;
		switch (command)
		{
		case "refresh":
			connector.updateRepositoryConfiguration(repository, MONITOR);
			RepositoryConfiguration configuration = connector.getRepositoryConfiguration(repository, false, MONITOR);
			new ObjectMapper().valueToTree(configuration).fields().forEachRemaining(field -> System.out.println(field.getKey() + " " + field.getValue()));
			break;
		case "new":
			taskData = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository), "CloudDev", url, "");
			connector.getTaskDataHandler().initializeTaskData(repository, taskData, null, MONITOR);
			taskData.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue(args.get(2));
			taskData.getRoot().getAttribute(TaskAttribute.DESCRIPTION).setValue(args.size() > 3 ? args.get(3) : "");
			print(connector.getTaskDataHandler().postTaskData(repository, taskData, null, MONITOR));
			break;
		case "get":
			print(connector.getTaskData(repository, args.get(2), MONITOR));
			break;
		case "query":
		case "criteria":
			RepositoryQuery query = new RepositoryQuery("CloudDev", command);
			query.setRepositoryUrl(url);
			query.setAttribute(command.equals("query") ? CloudDevConstants.QUERY_NAME : CloudDevConstants.QUERY_CRITERIA, args.get(2));
			// Mylyn's task list stores each collected result as a task of the query; this
			// collector only prints its id, status and summary and keeps nothing.
			IStatus status = connector.performQuery(repository, query, new TaskDataCollector()
			{
				@Override
				public void accept(TaskData result)
				{
					System.out.println(result.getTaskId() + " " + value(result, TaskAttribute.STATUS) + " " + value(result, TaskAttribute.SUMMARY));
				}
			}, null, MONITOR);
			if (!status.isOK())
			{
				exit(status.getMessage());
			}
			break;
		case "set":
			taskData = connector.getTaskData(repository, args.get(2), MONITOR);
			set(taskData, args.subList(3, args.size()));
			print(connector.getTaskDataHandler().postTaskData(repository, taskData, null, MONITOR));
			break;
		case "attach":
			FileTaskAttachmentSource source = new FileTaskAttachmentSource(new File(args.get(3)));
			source.setContentType(FileTaskAttachmentSource.getContentTypeFromFilename(args.get(3)));
			connector.getTaskAttachmentHandler().postContent(repository, task, source, args.size() > 4 ? args.get(4) : null, null, MONITOR);
			System.out.println("attached " + args.get(3) + " to task " + args.get(2));
			break;
		case "download":
			taskData = connector.getTaskData(repository, args.get(2), MONITOR);
			TaskAttribute attachment = taskData.getRoot().getAttribute(TaskAttribute.PREFIX_ATTACHMENT + args.get(3));
			if (attachment == null)
			{
				throw new IllegalArgumentException("task " + args.get(2) + " has no attachment " + args.get(3));
			}
			try (InputStream content = connector.getTaskAttachmentHandler().getContent(repository, task, attachment, MONITOR))
			{
				System.out.println("wrote " + Files.copy(content, new File(args.get(4)).toPath(), StandardCopyOption.REPLACE_EXISTING) + " bytes to " + args.get(4));
			}
			break;
		case "sync":
			taskData = connector.getTaskData(repository, args.get(2), MONITOR);
			System.out.println("changed before update: " + connector.hasTaskChanged(repository, task, taskData));
			connector.updateTaskFromTaskData(repository, task, taskData);
			System.out.println("summary: " + task.getSummary());
			System.out.println("status: " + value(taskData, TaskAttribute.STATUS));
			System.out.println("url: " + task.getUrl());
			System.out.println("completion date: " + task.getCompletionDate());
			System.out.println("changed after update: " + connector.hasTaskChanged(repository, task, taskData));
			break;
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
	}

	private static String value(TaskData taskData, String id)
	{
		return taskData.getRoot().getAttribute(id).getValue();
	}

	private static void set(TaskData taskData, List<String> pairs)
	{
		for (String pair : pairs)
		{
			String[] nameValue = pair.split("=", 2);
			String name = nameValue[0];
			String id = name.equals("operation") ? TaskAttribute.OPERATION : null;
			CloudDevAttribute attr = CloudDevAttribute.getByName(name);
			for (CloudDevOperation operation : CloudDevOperation.values())
			{
				id = name.equals(operation.getInputId()) ? name : id;
			}
			TaskAttribute attribute = taskData.getRoot().getAttribute(attr != null ? attr.getTaskName() : String.valueOf(id));
			if (attribute == null || nameValue.length < 2)
			{
				throw new IllegalArgumentException("not NAME=VALUE with a known NAME: " + pair);
			}
			attribute.setValue(TaskAttribute.OPERATION.equals(id) ? CloudDevOperation.valueOf(nameValue[1]).name() : nameValue[1]);
		}
	}

	private static void print(RepositoryResponse response)
	{
		System.out.println(response.getReposonseKind() + " " + response.getTaskId());
	}

	private static void print(TaskData taskData)
	{
		for (TaskAttribute attribute : taskData.getRoot().getAttributes().values())
		{
			String type = attribute.getMetaData().getType();
			if (TaskAttribute.TYPE_COMMENT.equals(type))
			{
				TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
				System.out.println("comment " + comment.getNumber() + " by " + comment.getAuthor().getPersonId() + ", " + comment.getCreationDate() + ": "
						+ comment.getText());
			}
			else if (TaskAttribute.TYPE_ATTACHMENT.equals(type))
			{
				TaskAttachmentMapper attachment = TaskAttachmentMapper.createFrom(attribute);
				System.out.println("attachment " + attachment.getAttachmentId() + " " + attachment.getFileName() + " (" + attachment.getLength() + " bytes)");
			}
			else if (TaskAttribute.TYPE_OPERATION.equals(type))
			{
				System.out.println(attribute.getId() + " " + attribute.getValue() + ": " + attribute.getMetaData().getLabel());
			}
			else
			{
				String label = attribute.getMetaData().getLabel();
				Object value = TaskAttribute.TYPE_DATE.equals(type) && !attribute.getValue().isEmpty() ? taskData.getAttributeMapper().getDateValue(attribute) : String.join(", ", attribute.getValues());
				System.out.println((label != null ? label : attribute.getId()) + " " + value);
			}
		}
	}
}
