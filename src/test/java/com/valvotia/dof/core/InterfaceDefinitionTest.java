/*
 * Rebuilds the OTA device version query's interface definition from its own PDU bytes and the
 * interface ID, then checks that nothing was lost. Methods are compared by their text forms, the
 * other member lists must all be empty, and encoding the rebuilt definition must give the same
 * bytes.
 */
package com.valvotia.dof.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valvotia.ota.client.OTADeviceVersionQuery;

import org.junit.Test;

public class InterfaceDefinitionTest {

	@Test
	public void otaQueryDefinitionSurvivesItsBytes() {
		InterfaceDefinition definition = OTADeviceVersionQuery.DEFINITION;
		byte[] bytes = definition.getPDU().toBytes();

		InterfaceDefinition read = InterfaceDefinition.create(bytes, definition.getIID());
		// the structure and nullable types have no equals: compare their text forms
		assertEquals(definition.getMethods().toString(), read.getMethods().toString());
		// The three sizes cannot be negative, so a sum of zero means no properties, events or
		// exceptions were read.
		assertEquals(0, read.getProperties().size() + read.getEvents().size() + read.getExceptions().size());
		assertArrayEquals(bytes, read.getPDU().toBytes());
	}
}
