/*
 * Records an operation by serializing the DTO to JSON with Jackson and posting it to the portal's
 * tenant operations resource for the tenant id given at construction.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.docusols.rest.api.client.resource.v1_5.TenantResource;
import com.meldetix.docusols.rest.api.commons.OperationDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalOperationRecorder implements OperationRecorder
{
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	private final TenantResource tenantResource;
	private final long tenantId;

	public PortalOperationRecorder(TenantResource tenantResource, long tenantId)
	{
		this.tenantResource = tenantResource;
		this.tenantId = tenantId;
	}

	@Override
	public void record(OperationDto dto) throws Exception
	{
		Objects.requireNonNull(dto, "Operation DTO must not be null.");
		logger.info("Recording " + dto.title + "(" + dto.id + ").");
		// A new ObjectMapper is created per call. Serialization or posting errors propagate to the
		// caller.
		tenantResource.postTenantOperation(tenantId, new ObjectMapper().writeValueAsString(dto));
	}
}
