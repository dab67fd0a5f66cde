/*
 * Holds shared string constants: URL path pieces for building and parsing task URLs, query type
 * and parameter names, Mylyn attribute keys for fields without a TaskAttribute equivalent, and two
 * custom attribute types.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

public interface CloudDevConstants
{
	String TASKS = "tasks";

	String TASK = "task";

	/**
	 * Equals "task/"; the connector searches for this text to split a task URL into a repository
	 * URL and a task id.
	 */
	String TASK_SEPARATOR = TASK + "/";

	String REPOSITORY_CONTEXT = "repositoryContext";

	String ATTACHMENT = "attachment";

	String ATTACHMENT_FULL = "full";

	String TASK_S = "/s/";

	String SEPARATOR = "/";

	String CRITERIA_QUERY = "findTasksWithCriteria";

	String PREDEFINED_QUERY = "findTasksWithQuery";

	String QUERY_CRITERIA = "QueryCriteria";

	String QUERY_NAME = "QueryName";

	String MILESTONE = "MILESTONE";

	String ITERATION = "ITERATION";

	String SUBTASKS = "SUBTASKS";

	String PARENT_BLOCKS = "PARENT_BLOCKS";

	String URL = "URL";

	String TASK_TYPE = "TASK_TYPE";

	String ESTIMATED_TIME = "ESTIMATED_TIME";

	String DUPLICATE_OF = "DUPLICATE_OF";

	String DUPLICATES = "DUPLICATES";

	String FOUND_IN_RELEASE = "FOUND_IN_RELEASE";

	String REMAINING_TIME = "REMAINING_TIME";

	String SUM_OF_SUBTASKS_ESTIMATED_TIME = "SUM_OF_SUBTASKS_ESTIMATED_TIME";

	String SUM_OF_SUBTASKS_TIME_SPENT = "SUM_OF_SUBTASKS_TIME_SPENT";

	String TYPE_CC = "cloud.dev.cc";

	String TYPE_KEYWORDS = "cloud.dev.keywords";
}
