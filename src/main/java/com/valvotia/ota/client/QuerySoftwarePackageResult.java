/*
 * Immutable holder for an unpacked package query reply: the list of offered packages and the
 * interval returned with it. The fields are public and final and are also exposed through getters,
 * and equality covers both fields.
 */
package com.valvotia.ota.client;

import java.util.List;
import java.util.Objects;

public class QuerySoftwarePackageResult {

	final public List<SoftwarePackage> softwareUpdates;
	final public long updateInterval;

	/**
	 * The no-argument form leaves the list null and sets the interval to 24 * 60 * 60 = 86400.
	 */
	public QuerySoftwarePackageResult(){
		this.softwareUpdates = null;
		this.updateInterval = 24 * 60 * 60;
	}

	/**
	 * The list is stored as given, so a later change to it by the caller shows through this
	 * object.
	 */
	public QuerySoftwarePackageResult(List<SoftwarePackage> softwareUpdates, long updateInterval) {
		this.softwareUpdates = softwareUpdates;
		this.updateInterval = updateInterval;
	}

	public List<SoftwarePackage> getSoftwareUpdates() {
		return softwareUpdates;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		QuerySoftwarePackageResult that = (QuerySoftwarePackageResult) o;
		// Lists compare element by element, so equality depends on SoftwarePackage.equals.
		return updateInterval == that.updateInterval && Objects.equals(softwareUpdates, that.softwareUpdates);
	}

	@Override
	public int hashCode() {
		return Objects.hash(softwareUpdates, updateInterval);
	}

	@Override
	public String toString() {
		return "QuerySoftwarePackageResult{" +
				"softwareUpdates=" + softwareUpdates +
				", updateInterval=" + updateInterval +
				'}';
	}
}
