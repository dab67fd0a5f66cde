/*
 * Lists the status changes a task can go through. Each has a localized label and the status value
 * it stands for; RESOLVED and DUPLICATE also carry the id and Mylyn type of the extra input that
 * change needs. getByTaskStatus maps a server TaskStatus to the operation whose value equals the
 * status value. Labels come from the nested NLS class, which loads them once on first use.
 */
package oracle.eclipse.tools.cloud.dev.tasks;

import com.tasktop.c2c.server.tasks.domain.TaskStatus;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;

public enum CloudDevOperation
{
	NONE(Resources.none, "NONE"),
	UNCONFIRMED(Resources.unconfirmed, "UNCONFIRMED"),
	NEW(Resources.markAsNew, "NEW"),
	ASSIGNED(Resources.assigned, "ASSIGNED"),
	REOPENED(Resources.reopen, "REOPENED"),
	RESOLVED(Resources.resolveAs, "RESOLVED", "resolutionInput", TaskAttribute.TYPE_SINGLE_SELECT),
	VERIFIED(Resources.markAsVerified, "VERIFIED"),
	CLOSED(Resources.markAsClosed, "CLOSED"),
	DUPLICATE(Resources.duplicateOf, "DUPLICATE", CloudDevConstants.DUPLICATE_OF, TaskAttribute.TYPE_TASK_DEPENDENCY);

	private final String label;
	private final String value;
	private final String inputId;
	private final String inputType;

	/**
	 * Operations built here take no input, so getInputId and getInputType return null for them.
	 */
	CloudDevOperation(String label, String value)
	{
		this(label, value, null, null);
	}

	CloudDevOperation(String label, String value, String inputId, String inputType)
	{
		this.label = label;
		this.value = value;
		this.inputId = inputId;
		this.inputType = inputType;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}
	
	public String getInputId()
	{
		return inputId;
	}

	public String getInputType()
	{
		return inputType;
	}

	/**
	 * Compares status.getValue() with each value in declaration order and returns null when none
	 * match; a null status throws NullPointerException.
	 */
	public static CloudDevOperation getByTaskStatus(TaskStatus status)
	{
		for (CloudDevOperation operation : values())
		{
			if (status.getValue().equals(operation.getValue()))
			{
				return operation;
			}
		}
		return null;
	}

	private static final class Resources extends NLS
	{
		public static String none;
		public static String unconfirmed;
		public static String markAsNew;
		public static String assigned;
		public static String reopen;
		public static String resolveAs;
		public static String markAsVerified;
		public static String markAsClosed;
		public static String duplicateOf;
		
		static
		{
			// Fills the public static fields from the message bundle named after
			// CloudDevOperation, matching keys to field names.
			NLS.initializeMessages(CloudDevOperation.class.getName(), Resources.class);
		}
	}
}
