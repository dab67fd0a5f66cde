// Stand-in for the task server's query result: one page of results.
package com.tasktop.c2c.server.common.service.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class QueryResult<T>
{
	private List<T> resultPage;

	public List<T> getResultPage()
	{
		return resultPage;
	}
}
