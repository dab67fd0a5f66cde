/*
 * Connects Mylyn to a CloudDev repository. Task URLs are built and split around the "task/"
 * segment, and queries and single-task downloads go through a CloudDevClient that the client
 * manager caches per repository. Server tasks become TaskData through the task data handler.
 * performQuery and updateRepositoryConfiguration both go through getRepositoryConfiguration, with
 * the latter forcing a refresh. updateTaskFromTaskData copies TaskData into the local task,
 * rewrites its URL, sets or clears the completion date from the status, and keeps the old
 * modification date for partial data, which hasTaskChanged later compares against.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import com.tasktop.c2c.server.common.service.domain.QueryResult;
import com.tasktop.c2c.server.tasks.domain.RepositoryConfiguration;
import com.tasktop.c2c.server.tasks.domain.Task;

import java.util.Collection;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskRelation;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;
import org.eclipse.osgi.util.NLS;

public class CloudDevRepositoryConnector extends AbstractRepositoryConnector
{

	/**
	 * Created on first use by getCloudDevClientManager; go through that getter rather than this
	 * field.
	 */
	private CloudDevClientManager clientManager;

	/**
	 * The data handler and the attachment handler both hold this connector and reach clients
	 * through its manager.
	 */
	private CloudDevTaskDataHandler taskDataHandler = new CloudDevTaskDataHandler(this);

	private AbstractTaskAttachmentHandler attachmentHandler = new CloudDevTaskAttachmentHandler(this);

	@Override
	public boolean canCreateNewTask(TaskRepository repository)
	{
		return true;
	}

	@Override
	public boolean canCreateTaskFromKey(TaskRepository repository)
	{
		return true;
	}

	@Override
	public String getConnectorKind()
	{
		return "CloudDev";
	}

	@Override
	public String getLabel()
	{
		return Resources.label;
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskFullUrl)
	{
		if (taskFullUrl == null)
		{
			return null;
		}
		// Returns the text before the first "task/", less the "/" that ends it, or null when there
		// is none. For example, "R/task/42/" gives "R".
		int index = taskFullUrl.indexOf(CloudDevConstants.TASK_SEPARATOR);
		return index == -1 ? null : taskFullUrl.substring(0, index).replaceFirst("/$", "");
	}

	@Override
	public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor monitor) throws CoreException
	{
		return taskDataHandler.getTaskData(taskRepository, taskId, monitor);
	}

	@Override
	public AbstractTaskDataHandler getTaskDataHandler()
	{
		return taskDataHandler;
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskFullUrl)
	{
		if (taskFullUrl == null)
		{
			return null;
		}

		int index = taskFullUrl.indexOf(CloudDevConstants.TASK_SEPARATOR);
		// Everything after the first "task/", less a trailing "/". For example, "R/task/42/" gives "42".
		return index == -1 ? null : taskFullUrl.substring(index + CloudDevConstants.TASK_SEPARATOR.length()).replaceFirst("/$", "");
	}

	/**
	 * Inverse of the two parsers above: "R" and "42" give "R/task/42/", from which
	 * getRepositoryUrlFromTaskUrl returns "R" and getTaskIdFromTaskUrl returns "42".
	 */
	@Override
	public String getTaskUrl(String repositoryUrl, String taskId)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(repositoryUrl);
		builder.append(CloudDevConstants.SEPARATOR);
		builder.append(CloudDevConstants.TASK);
		builder.append(CloudDevConstants.SEPARATOR);
		builder.append(taskId);
		builder.append(CloudDevConstants.SEPARATOR);
		return builder.toString();
	}

	/**
	 * Reports a change unless both modification dates are present and equal; a missing date on
	 * either side counts as a change, so a task with no stored date is always refreshed.
	 */
	@Override
	public boolean hasTaskChanged(TaskRepository taskRepository, ITask task, TaskData taskData)
	{
		Date newModifiedDate = null;
		TaskAttribute modifiedAttribute = taskData.getRoot().getAttribute(TaskAttribute.DATE_MODIFICATION);
		if (modifiedAttribute != null)
		{
			newModifiedDate = taskData.getAttributeMapper().getDateValue(modifiedAttribute);
		}
		Date oldModifiedDate = task.getModificationDate();
		if (newModifiedDate != null && oldModifiedDate != null)
		{
			if (newModifiedDate.compareTo(oldModifiedDate) != 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector, ISynchronizationSession session,
			IProgressMonitor monitor)
	{
		try
		{
			// The client runs the query, and the configuration is fetched without forcing a
			// refresh.
			CloudDevClient client = getCloudDevClientManager().getCloudDevClient(repository);
			QueryResult<Task> taskResult = client.query(query, monitor);
			RepositoryConfiguration configuration = getRepositoryConfiguration(repository, false, monitor);
			for (Task task : taskResult.getResultPage())
			{
				TaskData taskData = taskDataHandler.createTaskDataFromTask(repository, configuration, task);
				// Query results are marked partial, so updateTaskFromTaskData keeps the task's
				// stored modification date for them.
				taskData.setPartial(true);
				collector.accept(taskData);
			}
			return Status.OK_STATUS;
		}
		catch (CoreException e)
		{
			// Client failures are returned as the status instead of thrown; tasks already passed
			// to the collector stay accepted.
			return e.getStatus();
		}
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository taskRepository, IProgressMonitor monitor) throws CoreException
	{
		if (taskRepository != null)
		{
			// Passing true forces the client to reload the configuration; a null repository is
			// ignored.
			getRepositoryConfiguration(taskRepository, true, monitor);
		}
	}

	public RepositoryConfiguration getRepositoryConfiguration(TaskRepository taskRepository, boolean forceRefresh, IProgressMonitor monitor)
			throws CoreException
	{
		CloudDevClient client = getCloudDevClientManager().getCloudDevClient(taskRepository);
		return client.getRepositoryConfiguration(forceRefresh, monitor);
	}

	public CloudDevClientManager getCloudDevClientManager()
	{
		if (clientManager == null)
		{
			clientManager = new CloudDevClientManager();
		}
		return clientManager;
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository taskRepository, ITask task, TaskData taskData)
	{
		// Read before applyTo, which may overwrite the modification date, so it can be restored
		// below for partial data.
		Date originalModificationDate = task.getModificationDate();
		CloudDevTaskMapper mapper = new CloudDevTaskMapper(taskData);
		mapper.applyTo(task);
		CloudDevClient client = getCloudDevClientManager().getCloudDevClient(taskRepository);
		String url = client.getTaskUrl(taskRepository.getRepositoryUrl(), taskData.getTaskId());
		// Both replacements take regular expressions, but neither pattern has special characters.
		// For example, "X/s/P/tasks/7" becomes "X/#projects/P/tasks/7" and then "X/#projects/P/7".
		url = url.replaceAll(CloudDevConstants.TASK_S, "/#projects/");
		url = url.replaceAll("/" + CloudDevConstants.TASKS + "/", "/");
		task.setUrl(url);
		TaskAttribute attributeStatus = taskData.getRoot().getMappedAttribute(TaskAttribute.STATUS);
		if (attributeStatus != null)
		{
			// Completion follows the client's reading of the status value; with no status
			// attribute the completion date is left as it is.
			boolean isComplete = client.isComplete(attributeStatus.getValue());
			if (isComplete)
			{
				Date modificationDate = mapper.getModificationDate();
				if (modificationDate == null)
				{
					// A complete task with no modification date still gets a non-null completion
					// date, the epoch, so it counts as completed.
					modificationDate = new Date(0L);
				}
				task.setCompletionDate(modificationDate);
			}
			else
			{
				task.setCompletionDate(null);
			}
		}
		if (taskData.isPartial())
		{
			// Restores the date captured before mapping, so hasTaskChanged compares later data
			// against the date from the last full update.
			task.setModificationDate(originalModificationDate);
		}
	}

	@Override
	public Collection<TaskRelation> getTaskRelations(TaskData taskData)
	{
		return super.getTaskRelations(taskData);
	}

	@Override
	public AbstractTaskAttachmentHandler getTaskAttachmentHandler()
	{
		return attachmentHandler;
	}

	private static final class Resources extends NLS
	{
		public static String label;

		static
		{
			NLS.initializeMessages(CloudDevRepositoryConnector.class.getName(), Resources.class);
		}
	}
}
