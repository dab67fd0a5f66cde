/*
 * Attribute mapper for CloudDev task data that keeps the repository's CloudDevClient, so code
 * holding only a TaskData can reach the client through getClient. Key mapping and person lookup
 * fall through to the base TaskAttributeMapper.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

public class CloudDevTaskAttributeMapper extends TaskAttributeMapper
{
	/**
	 * Set once by the constructor; CloudDevTaskDataHandler passes the client cached for the
	 * repository.
	 */
	private CloudDevClient client;

	public CloudDevTaskAttributeMapper(TaskRepository taskRepository, CloudDevClient client)
	{
		super(taskRepository);
		this.client = client;
	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key)
	{
		return super.mapToRepositoryKey(parent, key);
	}

	public CloudDevClient getClient()
	{
		return client;
	}

	@Override
	public IRepositoryPerson getRepositoryPerson(TaskAttribute taskAttribute)
	{
		return super.getRepositoryPerson(taskAttribute);
	}
}
