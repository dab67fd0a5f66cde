/*
 * Describes each task field the connector handles: a short name, the Mylyn attribute key, a
 * display label, a Mylyn attribute type, and flags for read-only and for default kind. Lookups go
 * by short name through getByName or by Mylyn key through getByTaskName. Both scan the constants
 * in declaration order and return the first match, or null when nothing matches. getKind turns the
 * attribute flag into the kind a TaskAttribute gets, so a field flagged false carries no kind.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public enum CloudDevAttribute
{
	/**
	 * Entries built with four arguments are editable and have a null kind, because the shorter
	 * constructor passes false for both flags.
	 */
	SHORT_DESCRIPTION("shortDescription", TaskAttribute.SUMMARY, "Summary:", TaskAttribute.TYPE_SHORT_RICH_TEXT),
	DESCRIPTION("description", TaskAttribute.DESCRIPTION, "Description:", TaskAttribute.TYPE_LONG_RICH_TEXT),
	CREATION_DATE("creationDate", TaskAttribute.DATE_CREATION, "Creation Date:", TaskAttribute.TYPE_DATE),
	MODIFIED_DATE("modifiedDate", TaskAttribute.DATE_MODIFICATION, "Modified Date:", TaskAttribute.TYPE_DATE),
	/**
	 * STATUS and STATUS_NEW share the name "status" and the key TaskAttribute.STATUS, so both
	 * lookups return STATUS, the one declared first; STATUS_NEW is reached only through its
	 * constant.
	 */
	STATUS("status", TaskAttribute.STATUS, "Status:", TaskAttribute.TYPE_SHORT_TEXT, true, false),
	STATUS_NEW("status", TaskAttribute.STATUS, "Status:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	RESOLUTION("resolution", TaskAttribute.RESOLUTION, "Resolution:", TaskAttribute.TYPE_SINGLE_SELECT, true, true),
	TASK_TYPE("taskType", CloudDevConstants.TASK_TYPE, "Task Type:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	VERSION("version", TaskAttribute.VERSION, "Version:", TaskAttribute.TYPE_SHORT_TEXT, true, false),
	NEW_COMMENT("newComment", TaskAttribute.COMMENT_NEW, "Comment:", TaskAttribute.TYPE_LONG_RICH_TEXT),
	ASSIGNEE("assignee", TaskAttribute.USER_ASSIGNED, "Assignee:", TaskAttribute.TYPE_PERSON),
	REPORTER("reporter", TaskAttribute.USER_REPORTER, "Reporter:", TaskAttribute.TYPE_PERSON, true, false),
	CC("cc", TaskAttribute.USER_CC, "CC:", CloudDevConstants.TYPE_CC),
	SUBTASKS("subtasks", CloudDevConstants.SUBTASKS, "Subtasks:", TaskAttribute.TYPE_TASK_DEPENDENCY, false, true),
	PARENT_TASK("parentTask", CloudDevConstants.PARENT_BLOCKS, "Parent Task:", TaskAttribute.TYPE_TASK_DEPENDENCY, false, true),
	DUPLICATE_OF("deplicateOf", CloudDevConstants.DUPLICATE_OF, "Duplicate of:", TaskAttribute.TYPE_TASK_DEPENDENCY, true, false),
	DUPLICATES("deplicates", CloudDevConstants.DUPLICATES, "Duplicates:", TaskAttribute.TYPE_TASK_DEPENDENCY, true, false),
	KEYWORDS("keywords", TaskAttribute.KEYWORDS, "Keywords:", CloudDevConstants.TYPE_KEYWORDS, false, true),
	PRIORITY("priority", TaskAttribute.PRIORITY, "Priority:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	SEVERITY("severity", TaskAttribute.SEVERITY, "Severity:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	PRODUCT("product", TaskAttribute.PRODUCT, "Product:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	COMPONENT("component", TaskAttribute.COMPONENT, "Component:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	MILESTONE("milestone", CloudDevConstants.MILESTONE, "Milestone:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	ITERATION("iteration", CloudDevConstants.ITERATION, "Iteration:", TaskAttribute.TYPE_SINGLE_SELECT, false, true),
	URL("url", TaskAttribute.TASK_URL, "URL:", TaskAttribute.TYPE_URL, true, false),
	ESTIMATED_TIME("estimateTime", CloudDevConstants.ESTIMATED_TIME, "Estimated Time:", TaskAttribute.TYPE_SHORT_TEXT, false, true),
	REMAINING_TIME("remainingTime", CloudDevConstants.REMAINING_TIME, "Remaining Time:", TaskAttribute.TYPE_SHORT_TEXT, false, true),
	SUM_OF_SUBTASKS_ESTIMATED_TIME("sumOfSubtasksEstimatedTime", CloudDevConstants.SUM_OF_SUBTASKS_ESTIMATED_TIME, "Subtasks Estimated Time:", TaskAttribute.TYPE_SHORT_TEXT, true, true),
	SUM_OF_SUBTASKS_TIME_SPENT("sumOfSubtasksTimeSpent", CloudDevConstants.SUM_OF_SUBTASKS_TIME_SPENT, "Subtasks Time Spent:", TaskAttribute.TYPE_SHORT_TEXT, true, true),
	DEADLINE("deadline", TaskAttribute.DATE_DUE, "Due Date:", TaskAttribute.TYPE_DATE, false, true),
	FOUND_IN_RELEASE("foundInRelease", CloudDevConstants.FOUND_IN_RELEASE, "Found in Release:", TaskAttribute.TYPE_SHORT_TEXT, false, true);

	/**
	 * Short name matched by getByName, for example "shortDescription" for SHORT_DESCRIPTION.
	 */
	private final String name;
	/**
	 * Mylyn attribute key matched by getByTaskName; some keys come from TaskAttribute and others
	 * from CloudDevConstants.
	 */
	private final String taskName;
	private final String label;
	private final String type;
	private final boolean readonly;
	/**
	 * When true, getKind returns TaskAttribute.KIND_DEFAULT; when false it returns null.
	 */
	private final boolean attribute;
	
	/**
	 * Linear scan by short name; an unknown name gives null, while a null argument throws
	 * NullPointerException because equals is called on it.
	 */
	public static CloudDevAttribute getByName(String name)
	{
		for (CloudDevAttribute attr : values())
		{
			if (name.equals(attr.getName()))
			{
				return attr;
			}
		}
		return null;
	}

	/**
	 * Same scan by Mylyn key; for example TaskAttribute.SUMMARY yields SHORT_DESCRIPTION, and a
	 * null key throws NullPointerException.
	 */
	public static CloudDevAttribute getByTaskName(String taskName)
	{
		for (CloudDevAttribute attr : values())
		{
			if (taskName.equals(attr.getTaskName()))
			{
				return attr;
			}
		}
		return null;
	}
	
	CloudDevAttribute(String name, String taskName, String label, String type)
	{
		this(name, taskName, label, type, false, false);
	}
	
	/**
	 * Stores all six values as given with no checks, so a null key or label passes straight
	 * through to callers.
	 */
	CloudDevAttribute(String name, String taskName, String label, String type, boolean readonly, boolean attribute)
	{
		this.name = name;
		this.taskName = taskName;
		this.label = label;
		this.type = type;
		this.readonly = readonly;
		this.attribute = attribute;
	}

	public String getName()
	{
		return name;
	}

	public String getTaskName()
	{
		return taskName;
	}

	public String getLabel()
	{
		return label;
	}

	public String getType()
	{
		return type;
	}

	public boolean isReadonly()
	{
		return readonly;
	}

	public boolean isAttribute()
	{
		return attribute;
	}
	
	/**
	 * For example PRIORITY, flagged true, gives KIND_DEFAULT, while VERSION, flagged false, gives
	 * null.
	 */
	public String getKind()
	{
		if (isAttribute())
		{
			return TaskAttribute.KIND_DEFAULT;
		}
		return null;
	}
}
