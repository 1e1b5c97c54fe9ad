/*
 * Recorder that only checks the DTO for null and logs its title and id. Nothing is sent or stored
 * anywhere.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.docusols.rest.api.commons.OperationDto;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProFormaOperationRecorder implements OperationRecorder
{
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	@Override
	public void record(OperationDto dto) throws Exception
	{
		Objects.requireNonNull(dto, "Operation DTO must not be null.");
		logger.info("Recording " + dto.title + "(" + dto.id + ").");
	}
}
