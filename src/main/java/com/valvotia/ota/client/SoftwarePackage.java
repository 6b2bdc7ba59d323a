/*
 * Holds one software package's metadata in final fields. It can be built three ways: as an
 * all-null placeholder, from explicit arguments, or decoded from a StructureValue. In the decoded
 * form, the 19 positional fields follow OTADeviceVersionQuery.packageType. Getters expose each
 * field, and equals, hashCode and toString are built over the stored values.
 */
package com.valvotia.ota.client;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.StructureValue;
import com.valvotia.iot.client.Values;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Objects;

public class SoftwarePackage {
	private final String packageID;
	private final String organization;
	private final String module;
	private final String version;
	private final String displayName;
	private final String description;
	private final String bucket;
	private final String filename;
	/**
	 * A boxed Boolean, so it can hold null, as the no-argument constructor leaves it.
	 */
	private final Boolean isDeletable;
	private final String payloadFilename;
	private final String packageManifestVersion;
	/**
	 * A primitive long, so unlike the other fields it cannot be null.
	 */
	private final long size;
	private final String license;
	private final String licenseURL;
	private final String copyright;
	private final String packager;
	private final Date releaseDate;
	private final String contentType;
	private final String hashSHA256;

	/**
	 * Base Constructor
	 */
	public SoftwarePackage(){

		this.packageID = null;
		this.organization = null;
		this.module = null;
		this.version = null;
		this.displayName = null;
		this.description = null;
		this.bucket = null;
		this.filename = null;
		this.isDeletable = null;
		this.payloadFilename = null;
		this.packageManifestVersion = null;
		// Because size is primitive, the placeholder uses -1 instead of null.
		this.size = -1;
		this.license = null;
		this.licenseURL = null;
		this.copyright = null;
		this.packager = null;
		this.releaseDate = null;
		this.contentType = null;
		this.hashSHA256 = null;
	}

	/**
	 * Arguments are stored unchecked and in the same order as packageType, so nulls and negative
	 * sizes pass straight through.
	 */
	public SoftwarePackage(String packageID, String organization, String module, String version, String displayName, String description, String bucket, String filename, Boolean isDeletable, String payloadFilename, String packageManifestVersion, long size, String license, String licenseURL, String copyright, String packager, Date releaseDate, String contentType, String hashSHA256) {
		this.packageID = packageID;
		this.organization = organization;
		this.module = module;
		this.version = version;
		this.displayName = displayName;
		this.description = description;
		this.bucket = bucket;
		this.filename = filename;
		this.isDeletable = isDeletable;
		this.payloadFilename = payloadFilename;
		this.packageManifestVersion = packageManifestVersion;
		this.size = size;
		this.license = license;
		this.licenseURL = licenseURL;
		this.copyright = copyright;
		this.packager = packager;
		this.releaseDate = releaseDate;
		this.contentType = contentType;
		this.hashSHA256 = hashSHA256;
	}

	/**
	 * Decodes a structure by index, so it only works if the sender uses the field order of
	 * OTADeviceVersionQuery.packageType.
	 */
	public SoftwarePackage(Value cstValue){
		 try{
			 // Make sure we have a structure
			 if (!(cstValue instanceof StructureValue))
				throw new InvalidParameterException("This value is not a Software Package.");

			 StructureValue cstStruct = (StructureValue) cstValue;
			 // Indices 0 to 18 follow packageType; the nullable entries sit at 4, 5, 12, 13, 14,
			 // 15 and 17.
			 this.packageID = Values.asString(cstStruct.getValue(0));
			 this.organization = Values.asString(cstStruct.getValue(1));
			 this.module = Values.asString(cstStruct.getValue(2));
			 this.version = Values.asString(cstStruct.getValue(3));
			 this.displayName = Values.asString(cstStruct.getValue(4));
			 this.description = Values.asString(cstStruct.getValue(5));
			 this.bucket = Values.asString(cstStruct.getValue(6));
			 this.filename = Values.asString(cstStruct.getValue(7));
			 // Index 8 is the only boolean in the structure.
			 this.isDeletable = Values.asBoolean(cstStruct.getValue(8));
			 this.payloadFilename = Values.asString(cstStruct.getValue(9));
			 this.packageManifestVersion = Values.asString(cstStruct.getValue(10));
			 // The uint64 at index 11 comes back as a big integer and is narrowed to a long.
			 this.size = Values.asBigInt(cstStruct.getValue(11)).longValue();
			 this.license = Values.asString(cstStruct.getValue(12));
			 this.licenseURL = Values.asString(cstStruct.getValue(13));
			 this.copyright = Values.asString(cstStruct.getValue(14));
			 this.packager = Values.asString(cstStruct.getValue(15));
			 // Index 16 is the only DateTimeType field, read as a java.util.Date.
			 this.releaseDate = Values.asDate(cstStruct.getValue(16));
			 this.contentType = Values.asString(cstStruct.getValue(17));
			 this.hashSHA256 = Values.asString(cstStruct.getValue(18));
		} catch(Exception ex){
			// Any failure, such as a wrong type, a missing index or a non-structure input, ends
			// here as one InvalidParameterException. This path must throw, because the final
			// fields are not all assigned on it.
			throw new InvalidParameterException("This value cannot be turned into a Software Package.");
		}
	}

	public String getPackageID() {
		return packageID;
	}

	public String getOrganization() {
		return organization;
	}

	public String getModule() {
		return module;
	}

	public String getVersion() {
		return version;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getBucket() {
		return bucket;
	}

	public String getFilename() {
		return filename;
	}

	public String getPackageManifestVersion(){
		return this.packageManifestVersion;
	}

	/**
	 * Returns null for a placeholder built with the no-argument constructor.
	 */
	public Boolean getDeletable() {
		return isDeletable;
	}

	public String getPayloadFilename() {
		return payloadFilename;
	}

	/**
	 * Returns -1 for a placeholder built with the no-argument constructor.
	 */
	public long getSize(){
		return this.size;
	}

	public String getLicense() {
		return license;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getPackager() {
		return packager;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public String getContentType() {
		return contentType;
	}

	public String getHashSHA256() {
		return hashSHA256;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SoftwarePackage that = (SoftwarePackage) o;
		// Compares size as a primitive and each reference field with Objects.equals, so two nulls
		// count as equal.
		return size == that.size && Objects.equals(packageID, that.packageID) && Objects.equals(organization, that.organization) && Objects.equals(module, that.module) && Objects.equals(version, that.version) && Objects.equals(displayName, that.displayName) && Objects.equals(description, that.description) && Objects.equals(bucket, that.bucket) && Objects.equals(filename, that.filename) && Objects.equals(payloadFilename, that.payloadFilename) && Objects.equals(packageManifestVersion, that.packageManifestVersion) && Objects.equals(license, that.license) && Objects.equals(licenseURL, that.licenseURL) && Objects.equals(copyright, that.copyright) && Objects.equals(packager, that.packager) && Objects.equals(releaseDate, that.releaseDate) && Objects.equals(contentType, that.contentType) && Objects.equals(hashSHA256, that.hashSHA256);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal packages give equal hash codes.
		return Objects.hash(packageID, organization, module, version, displayName, description, bucket, filename, payloadFilename, packageManifestVersion, size, license, licenseURL, copyright, packager, releaseDate, contentType, hashSHA256);
	}

	@Override
	public String toString() {
		// Quotes each string field, and prints a null field as the unquoted word null between the
		// quotes.
		return "SoftwarePackage{" +
				"packageID='" + packageID + '\'' +
				", organization='" + organization + '\'' +
				", module='" + module + '\'' +
				", version='" + version + '\'' +
				", displayName='" + displayName + '\'' +
				", description='" + description + '\'' +
				", bucket='" + bucket + '\'' +
				", filename='" + filename + '\'' +
				", payloadFilename='" + payloadFilename + '\'' +
				", packageManifestVersion='" + packageManifestVersion + '\'' +
				", size=" + size +
				", license='" + license + '\'' +
				", licenseURL='" + licenseURL + '\'' +
				", copyright='" + copyright + '\'' +
				", packager='" + packager + '\'' +
				", releaseDate=" + releaseDate +
				", contentType='" + contentType + '\'' +
				", hashSHA256='" + hashSHA256 + '\'' +
				'}';
	}
}
