package oracle.eclipse.tools.cloud.dev.tasks;

import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;

/**
 * Maps CloudDev task data onto the local task through Mylyn's common attributes.
 */
public class CloudDevTaskMapper extends TaskMapper
{
	public CloudDevTaskMapper(TaskData taskData)
	{
		super(taskData);
	}
}
