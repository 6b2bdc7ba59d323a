/*
 * Declares the wire types and the single method of a package-query interface. A request carries an
 * array of package ID strings. The reply carries an array of package structures and an unsigned
 * 64-bit callback interval. The field types are gathered in a fixed order into packageType, and
 * SoftwarePackage(Value) reads that structure back by position. The method and the interface ID
 * are then combined into DEFINITION.
 */
package com.valvotia.ota.client;

import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.types.ArrayType;
import com.valvotia.dof.core.types.BooleanType;
import com.valvotia.dof.core.types.DateTimeType;
import com.valvotia.dof.core.types.NullableType;
import com.valvotia.dof.core.types.StringType;
import com.valvotia.dof.core.types.StructureType;
import com.valvotia.dof.core.types.UInt64Type;

import java.util.Arrays;
import java.util.Collections;

/**
 * This Interface definition is designed to query what software packages are available on the
 * remote OTA server to download. This Interface will be used by the client on the
 * IoT device to make a query to the OTA service to ask for available software packages,
 * and any associated fields for that software package.
 */
public class OTADeviceVersionQuery {
	/**
	 * Charset code passed to every StringType here; OTAStatusReport reuses it so both interfaces
	 * encode strings the same way.
	 */
	public static final short stringEncoding = 106;

	/**
	 * Each string field allows up to 1024 characters, except hashSHA256, which is capped at 128.
	 */
	public static final Type packageID = new StringType(1024, stringEncoding);
	public static final Type organization = new StringType(1024, stringEncoding);
	public static final Type module = new StringType(1024, stringEncoding);
	public static final Type version = new StringType(1024, stringEncoding);
	public static final Type displayName = new StringType(1024, stringEncoding);
	/**
	 * Nullable wrappers let a structure field be absent; SoftwarePackage stores an absent field as
	 * a null String.
	 */
	public static final Type optionalDisplayName = new NullableType(displayName);
	public static final Type description = new StringType(1024, stringEncoding);
	public static final Type optionalDescription = new NullableType(description);
	public static final Type bucket = new StringType(1024, stringEncoding);
	public static final Type filename = new StringType(1024, stringEncoding);
	public static final Type isDeletable = new BooleanType();
	public static final Type payloadFilename = new StringType(1024, stringEncoding);
	public static final Type packageManifestVersion = new StringType(1024, stringEncoding);
	/**
	 * Unsigned 64-bit, so its values can exceed what a Java long holds as a positive number.
	 */
	public static final Type size = new UInt64Type();
	public static final Type license = new StringType(1024, stringEncoding);
	public static final Type optionalLicense = new NullableType(license);
	public static final Type licenseURL = new StringType(1024, stringEncoding);
	public static final Type optionalLicenseURL = new NullableType(licenseURL);
	public static final Type copyright = new StringType(1024, stringEncoding);
	public static final Type optionalCopyright = new NullableType(copyright);
	public static final Type packager = new StringType(1024, stringEncoding);
	public static final Type optionalPackager = new NullableType(packager);
	public static final Type releaseDate = new DateTimeType();
	public static final Type contentType = new StringType(1024, stringEncoding);
	public static final Type optionalContentType = new NullableType(contentType);
	/**
	 * A hex SHA-256 digest is 64 characters, well within the 128 limit.
	 */
	public static final Type hashSHA256 = new StringType(128, stringEncoding);
	/*
	 Structure type for a SoftwarePackage; the field order matches the
	 indices read in SoftwarePackage(Value).
	 */
	public static final Type packageType = new StructureType(
		Arrays.asList(
			packageID,
			organization,
			module,
			version,
			optionalDisplayName,
			optionalDescription,
			bucket,
			filename,
			isDeletable,
			payloadFilename,
			packageManifestVersion,
			size,
			optionalLicense,
			optionalLicenseURL,
			optionalCopyright,
			optionalPackager,
			releaseDate,
			optionalContentType,
			hashSHA256
		)
	);

	/**
	 * Positions in the output list of QUERY_SOFTWARE_PACKAGES, which follow the Arrays.asList
	 * order below: packages first, then callbackInterval.
	 */
	public static final int PACKAGES_INDEX = 0;
	public static final int CALLBACK_TIME_INDEX = 1;

	/**
	 * Both arrays hold 0 to (1<<15) - 1 = 32767 elements.
	 */
	public static final Type packageIds = new ArrayType(packageID,0, (1<<15) - 1);
	public static final Type packages = new ArrayType(packageType,0, (1<<15) - 1);
	public static final Type callbackInterval = new UInt64Type();

	/*************************************************************************
	 * Method argument references
	 *************************************************************************/
	public static final int PACKAGE_IDS_INDEX = 0;

	/*************************************************************************
	 * Interface Definition
	 *************************************************************************/
	/**
	 * Interface Number
	 */
	public static final InterfaceID INTERFACEID = InterfaceID.create("[1:{00010022}]");

	/**
	 * Method Definition
	 */
	public static final int QUERY_SOFTWARE_PACKAGES_ID = 0;

	/**
	 * Takes one input (packageIds, read at PACKAGE_IDS_INDEX) and returns two outputs; reordering
	 * either list shifts the index constants out of step.
	 */
	public static final Method QUERY_SOFTWARE_PACKAGES = new Method(
		QUERY_SOFTWARE_PACKAGES_ID, 
		Collections.singletonList(packageIds),
		Arrays.asList(
			packages,
			callbackInterval
		)
	);

	/**
	 * The Interface Definition
	 */
	public static final InterfaceDefinition DEFINITION = 
		(new InterfaceDefinition.Builder(INTERFACEID)).addMethod(QUERY_SOFTWARE_PACKAGES).build();
}
