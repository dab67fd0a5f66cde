/*
 * Caches one CloudDevClient per task repository and, as a repository listener, drops the cached
 * client whenever a repository is added, removed, reconfigured or moved. The next
 * getCloudDevClient call then builds a fresh client from the current settings. Every read and
 * write of the map happens while holding the map's lock.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.IRepositoryListener;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class CloudDevClientManager implements IRepositoryListener
{

	private Map<String, CloudDevClient> clients;

	public CloudDevClientManager()
	{
		clients = new HashMap<String, CloudDevClient>();
	}

	/**
	 * Builds and caches a client on a miss; the lookup and the insert run under one lock.
	 */
	public CloudDevClient getCloudDevClient(TaskRepository repository)
	{
		synchronized (clients)
		{
			CloudDevClient cloudDevClient = clients.get(repository.getRepositoryUrl());
			if (cloudDevClient == null)
			{
				cloudDevClient = new CloudDevClient(repository);
				clients.put(repository.getUrl(), cloudDevClient);
			}
			return cloudDevClient;
		}
	}

	private void removeClient(TaskRepository repository)
	{
		synchronized (clients)
		{
			clients.remove(repository.getRepositoryUrl());
		}
	}

	public void repositoryAdded(TaskRepository repository)
	{
		removeClient(repository);
	}

	public void repositoryRemoved(TaskRepository repository)
	{
		removeClient(repository);
	}

	public void repositorySettingsChanged(TaskRepository repository)
	{
		removeClient(repository);
	}

	public void repositoryUrlChanged(TaskRepository repository, String oldUrl)
	{
		removeClient(repository);
	}
}
