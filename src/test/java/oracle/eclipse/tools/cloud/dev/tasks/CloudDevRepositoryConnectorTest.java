/*
 * Exercises the CloudDev connector end to end over HTTP, against a local task server that one
 * class-wide setup starts and stops. setUp gives each test a repository URL with a new project
 * number and the credentials alice and secret. The helpers newTaskData, post, change and query
 * wrap the task data handler, getTaskData and performQuery in the order Mylyn calls them:
 * initialize, then post, then read back. Tests rely on server-side behavior seen through the
 * connector, such as the reporter taken from the credentials and the comment ids it assigns.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import static org.junit.Assert.*;

import com.tasktop.c2c.server.tasks.domain.RepositoryConfiguration;
import com.tasktop.c2c.server.tasks.domain.TaskStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TaskServer;

/**
 * Drives the connector as Mylyn does, against the stand-in task server, one project a test.
 */
public class CloudDevRepositoryConnectorTest
{
	/**
	 * Shared by all tests of the class; only its port is read.
	 */
	private static TaskServer server;

	/**
	 * Counts tests as they start. The n-th test uses project p<n>, and
	 * localTaskIsUpdatedAndPartialDataKeepsItsDate reads the counter back to build the expected
	 * task URL.
	 */
	private static int projects;

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	/**
	 * JUnit 4 creates a new test instance per test, so each test starts with a new connector and
	 * its own client cache.
	 */
	private final CloudDevRepositoryConnector connector = new CloudDevRepositoryConnector();

	private TaskRepository repository;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The server's actual port is read back through getPort when building repository URLs.
		server = new TaskServer(0);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void setUp()
	{
		// The pre-increment gives the first test "/s/p1/tasks", the second "/s/p2/tasks", and so
		// on, so tasks made in one test are not seen by another's queries.
		repository = new TaskRepository("CloudDev", "http://127.0.0.1:" + server.getPort() + "/s/p" + ++projects + "/tasks");
		// Sent as basic authentication on each request.
		// newTaskIsCreatedWithTheReporterOfTheCredentials expects "alice" back as reporter.
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("alice", "secret"), false);
	}

	private RepositoryResponse post(TaskData taskData) throws CoreException
	{
		// Posts with no set of old attributes. The response kind tells creation from update.
		return connector.getTaskDataHandler().postTaskData(repository, taskData, null, monitor);
	}

	private TaskData newTaskData(String summary) throws CoreException
	{
		// The empty task id makes the data new, which createDefaultTaskAttributes checks through
		// isNew to choose the status attribute.
		TaskData taskData = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository), "CloudDev", repository.getRepositoryUrl(), "");
		connector.getTaskDataHandler().initializeTaskData(repository, taskData, null, monitor);
		taskData.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue(summary);
		return taskData;
	}

	/**
	 * Sets the attributes given as id and value pairs on the task, and downloads it again.
	 */
	private TaskData change(String taskId, String... idsAndValues) throws CoreException
	{
		TaskData taskData = connector.getTaskData(repository, taskId, monitor);
		// Arguments come in id and value pairs, for example OPERATION, "RESOLVED",
		// "resolutionInput", "WONTFIX". An odd count runs past the end of the array.
		for (int i = 0; i < idsAndValues.length; i += 2)
		{
			taskData.getRoot().getAttribute(idsAndValues[i]).setValue(idsAndValues[i + 1]);
		}
		// The downloaded data has a task id, so the post has to be an update and not a creation.
		assertEquals(ResponseKind.TASK_UPDATED, post(taskData).getReposonseKind());
		return connector.getTaskData(repository, taskId, monitor);
	}

	private static String value(TaskData taskData, String id)
	{
		return taskData.getRoot().getAttribute(id).getValue();
	}

	private IStatus query(String attribute, String value, List<TaskData> results)
	{
		RepositoryQuery query = new RepositoryQuery("CloudDev", "test");
		query.setAttribute(attribute, value);
		// performQuery reports failures as its returned status rather than throwing, and each task
		// found is added to results.
		return connector.performQuery(repository, query, new TaskDataCollector()
		{
			@Override
			public void accept(TaskData taskData)
			{
				results.add(taskData);
			}
		}, null, monitor);
	}

	@Test
	public void connectorIsKnownToTheHost()
	{
		assertEquals("CloudDev", connector.getConnectorKind());
		assertEquals("CloudDev", connector.getLabel());
	}

	@Test
	public void taskUrlGivesBackRepositoryUrlAndTaskId()
	{
		String url = connector.getTaskUrl("R", "42");
		assertEquals("42", connector.getTaskIdFromTaskUrl(url));
		assertEquals("R", connector.getRepositoryUrlFromTaskUrl(url));
		// "R/42" is not in the form getTaskUrl builds, so neither part can be read from it, and a
		// null URL gives null as well.
		assertNull(connector.getTaskIdFromTaskUrl("R/42"));
		assertNull(connector.getRepositoryUrlFromTaskUrl(null));
	}

	@Test
	public void configurationIsCachedUntilRefreshed() throws CoreException
	{
		RepositoryConfiguration configuration = connector.getRepositoryConfiguration(repository, false, monitor);
		// A second call without refresh returns the very same cached object.
		assertSame(configuration, connector.getRepositoryConfiguration(repository, false, monitor));
		connector.updateRepositoryConfiguration(repository, monitor);
		// The explicit update fetches a new configuration, replacing the cached one.
		assertNotSame(configuration, connector.getRepositoryConfiguration(repository, false, monitor));
		// The status at index 4 of the server's list is not open, which is what isComplete depends
		// on.
		assertFalse(configuration.getStatuses().get(4).isOpen());
	}

	@Test
	public void queriesByNameAndByCriteriaGivePartialData() throws CoreException
	{
		String open = post(newTaskData("open one")).getTaskId();
		// The resolved task leaves the open set and keeps the default priority. The open one is
		// then raised to High, so only it matches both queries below.
		change(post(newTaskData("resolved one")).getTaskId(), TaskAttribute.OPERATION, "RESOLVED");
		change(open, TaskAttribute.PRIORITY, "High");
		List<TaskData> results = new ArrayList<TaskData>();
		assertTrue(query(CloudDevConstants.QUERY_NAME, "OPEN", results).isOK());
		assertEquals(1, results.size());
		assertEquals(open, results.get(0).getTaskId());
		// Query results arrive as partial task data, not full downloads.
		assertTrue(results.get(0).isPartial());
		assertTrue(query(CloudDevConstants.QUERY_CRITERIA, "priority=High AND status=NEW", results).isOK());
		// The criteria query appends to the same list, so the one match becomes its second
		// element.
		assertEquals(2, results.size());
		assertEquals(open, results.get(1).getTaskId());
	}

	@Test
	public void queryWithoutServerComesBackAsErrorStatus()
	{
		// Nothing listens on port 1, so the connection failure has to surface as an ERROR status.
		// The null list is never touched because no task arrives.
		repository = new TaskRepository("CloudDev", "http://127.0.0.1:1/s/p/tasks");
		assertEquals(IStatus.ERROR, query(CloudDevConstants.QUERY_NAME, "ALL", null).getSeverity());
	}

	@Test
	public void newTaskIsCreatedWithTheReporterOfTheCredentials() throws CoreException
	{
		TaskData taskData = newTaskData("first");
		// New task data carries the configuration's status options, so a new task can start in a
		// chosen status such as ASSIGNED.
		assertTrue(taskData.getRoot().getAttribute(TaskAttribute.STATUS).getOptions().containsKey("ASSIGNED"));
		taskData.getRoot().getAttribute(TaskAttribute.STATUS).setValue("ASSIGNED");
		RepositoryResponse response = post(taskData);
		assertEquals(ResponseKind.TASK_CREATED, response.getReposonseKind());
		TaskData created = connector.getTaskData(repository, response.getTaskId(), monitor);
		assertEquals("first", value(created, TaskAttribute.SUMMARY));
		assertEquals("ASSIGNED", value(created, TaskAttribute.STATUS));
		assertEquals("alice", value(created, TaskAttribute.USER_REPORTER));
	}

	@Test
	public void taskDataHasAttributesCommentsAndOperations() throws CoreException
	{
		// COMMENT_NEW is sent as a new comment by toTask, and the server's id for it, 1 here,
		// names the comment attribute on download.
		TaskData taskData = change(post(newTaskData("with comment")).getTaskId(), TaskAttribute.COMMENT_NEW, "hello");
		assertTrue(taskData.getRoot().getAttribute(TaskAttribute.PRIORITY).getOptions().containsKey("High"));
		assertEquals("hello", taskData.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + "1").getAttribute(TaskAttribute.COMMENT_TEXT).getValue());
		// Downloaded data selects the NONE operation until the user chooses another.
		assertEquals("NONE", value(taskData, TaskAttribute.OPERATION));
		try
		{
			// An id the server does not know must raise a CoreException with ERROR severity, not
			// return empty data.
			connector.getTaskData(repository, "999", monitor);
			fail();
		}
		catch (CoreException e)
		{
			assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
		}
	}

	@Test
	public void operationsSetStatusResolutionAndDuplicate() throws CoreException
	{
		String original = post(newTaskData("original")).getTaskId();
		// "resolutionInput" is the input attribute id of the RESOLVED operation; its value becomes
		// the task's resolution.
		TaskData taskData = change(original, TaskAttribute.OPERATION, "RESOLVED", "resolutionInput", "WONTFIX");
		assertEquals("RESOLVED", value(taskData, TaskAttribute.STATUS));
		assertEquals("WONTFIX", value(taskData, TaskAttribute.RESOLUTION));
		// DUPLICATE takes the original's id through the DUPLICATE_OF attribute, which reads back
		// unchanged.
		taskData = change(post(newTaskData("copy")).getTaskId(), TaskAttribute.OPERATION, "DUPLICATE", CloudDevConstants.DUPLICATE_OF, original);
		assertEquals("DUPLICATE", value(taskData, TaskAttribute.STATUS));
		assertEquals(original, value(taskData, CloudDevConstants.DUPLICATE_OF));
	}

	@Test
	public void localTaskIsUpdatedAndPartialDataKeepsItsDate() throws CoreException
	{
		String taskId = post(newTaskData("to sync")).getTaskId();
		TaskData taskData = change(taskId, TaskAttribute.OPERATION, "CLOSED");
		TaskTask task = new TaskTask("CloudDev", repository.getRepositoryUrl(), taskId);
		// A new local task differs from the downloaded data until updateTaskFromTaskData copies it
		// over.
		assertTrue(connector.hasTaskChanged(repository, task, taskData));
		connector.updateTaskFromTaskData(repository, task, taskData);
		assertFalse(connector.hasTaskChanged(repository, task, taskData));
		// The task URL is rebuilt from the repository URL: ".../s/p<n>/tasks" becomes
		// ".../#projects/p<n>/task/<id>".
		assertEquals("http://127.0.0.1:" + server.getPort() + "/#projects/p" + projects + "/task/" + taskId, task.getUrl());
		// CLOSED is a complete status, so the completion date is set to the modification date.
		assertEquals(task.getModificationDate(), task.getCompletionDate());

		Date local = new Date(1000L);
		task.setModificationDate(local);
		// Partial data, as a query gives it, must not overwrite the local modification date.
		taskData.setPartial(true);
		connector.updateTaskFromTaskData(repository, task, taskData);
		assertEquals(local, task.getModificationDate());
	}

	@Test
	public void attachmentIsUploadedAndDownloaded() throws Exception
	{
		TaskTask task = new TaskTask("CloudDev", repository.getRepositoryUrl(), post(newTaskData("with attachment")).getTaskId());
		File file = File.createTempFile("note", ".txt");
		Files.writeString(file.toPath(), "some content");
		// "see file" is the upload's comment, which shows up as the task's single comment below.
		connector.getTaskAttachmentHandler().postContent(repository, task, new FileTaskAttachmentSource(file), "see file", null, monitor);

		TaskData taskData = connector.getTaskData(repository, task.getTaskId(), monitor);
		List<TaskAttribute> attachments = taskData.getAttributeMapper().getAttributesByType(taskData, TaskAttribute.TYPE_ATTACHMENT);
		assertEquals(file.getName(), attachments.get(0).getAttribute(TaskAttribute.ATTACHMENT_FILENAME).getValue());
		assertEquals(1, taskData.getAttributeMapper().getAttributesByType(taskData, TaskAttribute.TYPE_COMMENT).size());
		// The attachment attribute from the download is enough to fetch the file's bytes back.
		byte[] content = connector.getTaskAttachmentHandler().getContent(repository, task, attachments.get(0), monitor).readAllBytes();
		assertEquals("some content", new String(content, "UTF-8"));
	}

	@Test
	public void repositoryEventDropsTheCachedClient()
	{
		TaskRepositoryManager manager = new TaskRepositoryManager();
		manager.addListener(connector.getCloudDevClientManager());
		CloudDevClient client = connector.getCloudDevClientManager().getCloudDevClient(repository);
		assertSame(client, connector.getCloudDevClientManager().getCloudDevClient(repository));
		// A settings change reaches the client manager as a listener, which drops the cached
		// client so the next call builds a new one.
		manager.notifyRepositorySettingsChanged(repository);
		assertNotSame(client, connector.getCloudDevClientManager().getCloudDevClient(repository));
	}

	@Test
	public void attributesAndOperationsAreFoundWithTheirLabels()
	{
		assertEquals(CloudDevAttribute.STATUS, CloudDevAttribute.getByName("status"));
		assertEquals(CloudDevAttribute.PRIORITY, CloudDevAttribute.getByTaskName(TaskAttribute.PRIORITY));
		// The operation is found by the status value alone, as task data holds it.
		assertEquals(CloudDevOperation.RESOLVED, CloudDevOperation.getByTaskStatus(new TaskStatus("RESOLVED")));
		assertEquals("Resolve as", CloudDevOperation.RESOLVED.getLabel());
	}
}
