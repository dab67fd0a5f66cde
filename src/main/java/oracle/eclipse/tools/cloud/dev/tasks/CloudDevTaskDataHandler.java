/*
 * Moves task data between Mylyn and a CloudDev repository: posting creates or modifies a task,
 * initialization fills default attributes from the repository configuration, and downloads turn a
 * server Task into TaskData. Each operation gets the repository's CloudDevClient from the
 * connector's client manager. Building TaskData first creates the default attributes and then
 * fills them with the task's values. Each TaskData gets a new CloudDevTaskAttributeMapper bound to
 * that client.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import com.tasktop.c2c.server.tasks.domain.RepositoryConfiguration;
import com.tasktop.c2c.server.tasks.domain.Task;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class CloudDevTaskDataHandler extends AbstractTaskDataHandler
{

	private CloudDevRepositoryConnector connector;

	public CloudDevTaskDataHandler(CloudDevRepositoryConnector connector)
	{
		this.connector = connector;
	}

	@Override
	public RepositoryResponse postTaskData(TaskRepository taskRepository, TaskData taskData, Set<TaskAttribute> oldAttributes, IProgressMonitor monitor)
			throws CoreException
	{
		if (taskRepository == null)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(taskRepository);
			// TaskData marked new is created on the server through newTask; all other data is sent
			// through modifyTaskById.
			if (taskData.isNew())
			{
				return client.newTask(taskData, monitor);
			}
			return client.modifyTaskById(taskData, monitor);
		}
		finally
		{
			monitor.done();
		}
	}

	@Override
	public boolean initializeTaskData(TaskRepository taskRepository, TaskData taskData, ITaskMapping initializationData, IProgressMonitor monitor) throws CoreException
	{
		// Policy.monitorFor substitutes a usable monitor for null, so beginTask and done never run
		// on null.
		monitor = Policy.monitorFor(monitor);
		try
		{
			monitor.beginTask("Initialize task data ", IProgressMonitor.UNKNOWN);
			CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(taskRepository);
			// Passing false asks for the configuration without forcing a refresh.
			RepositoryConfiguration repositoryConfiguration = client.getRepositoryConfiguration(false, monitor);
			client.createDefaultTaskAttributes(repositoryConfiguration, taskData);
		}
		finally
		{
			monitor.done();
		}
		// Returns true whenever no exception was thrown; failures surface only as a CoreException.
		return true;
	}

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository repository)
	{
		// A new mapper is built on each call, but it wraps the client cached for the repository.
		return new CloudDevTaskAttributeMapper(repository, connector.getCloudDevClientManager().getCloudDevClient(repository));
	}

	public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor monitor) throws CoreException
	{
		monitor = Policy.monitorFor(monitor);
		try
		{
			monitor.beginTask("Download task " + taskId, IProgressMonitor.UNKNOWN);
			CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(taskRepository);
			RepositoryConfiguration repositoryConfiguration = client.getRepositoryConfiguration(false, monitor);
			Task task = client.getTaskById(taskId, monitor);
			return createTaskDataFromTask(taskRepository, repositoryConfiguration, task);
		}
		finally
		{
			monitor.done();
		}
	}

	public TaskData createTaskDataFromTask(TaskRepository taskRepository, RepositoryConfiguration repositoryConfiguration, Task task)
	{
		// Create the task data
		TaskData taskData = new TaskData(getAttributeMapper(taskRepository), "CloudDev", taskRepository.getRepositoryUrl(), task.getId() + "");//$NON-NLS-1$
		taskData.setVersion(task.getVersion());
		CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(taskRepository);
		// Runs before populateTaskAttributes, so the task's own values are written after the
		// defaults.
		client.createDefaultTaskAttributes(repositoryConfiguration, taskData);
		client.populateTaskAttributes(taskData, task);
		return taskData;
	}

}
