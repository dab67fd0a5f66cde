/*
 * Reads and posts task attachments for the connector. It fetches the repository's CloudDevClient
 * from the connector's client manager and hands it the task id, the attachment attribute or
 * source, and the progress monitor. Both operations always report content as available and close
 * the monitor when done.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public class CloudDevTaskAttachmentHandler extends AbstractTaskAttachmentHandler
{
	private CloudDevRepositoryConnector connector;

	public CloudDevTaskAttachmentHandler(CloudDevRepositoryConnector connector)
	{
		this.connector = connector;
	}

	@Override
	public boolean canGetContent(TaskRepository repository, ITask task)
	{
		return true;
	}

	@Override
	public boolean canPostContent(TaskRepository repository, ITask task)
	{
		return true;
	}

	@Override
	public InputStream getContent(TaskRepository repository, ITask task, TaskAttribute attachmentAttribute, IProgressMonitor monitor) throws CoreException
	{
		// A null repository fails before the try, so monitor.done is not called in that case.
		if (repository == null)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(repository);
			return client.retrieveAttachment(task.getTaskId(), attachmentAttribute, monitor);
		}
		finally
		{
			// Runs whether retrieval succeeds or throws, ending the monitor before the caller
			// reads the returned stream.
			monitor.done();
		}
	}

	@Override
	public void postContent(TaskRepository repository, ITask task, AbstractTaskAttachmentSource source, String comment, TaskAttribute attachmentAttribute, IProgressMonitor monitor)
			throws CoreException
	{
		if (repository == null)
		{
			throw new IllegalArgumentException();
		}
		try
		{
			CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(repository);
			// Failures from the client propagate as CoreException after the monitor is closed.
			client.postAttachment(task.getTaskId(), source, comment, attachmentAttribute, monitor);
		}
		finally
		{
			monitor.done();
		}
	}

}
