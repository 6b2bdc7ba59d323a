package com.valvotia.iot.client;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.security.permission.PermissionMap;

import java.util.Set;

/**
 * Receives diagnostic notifications about the client connection. The negotiation stages come in
 * complete/failed pairs: VER-DO (the dps methods), VER-DSP (the dsp methods), TRP validation, and
 * TEP session establishment, extension and re-key. Each failed callback receives the IoTException
 * explaining the failure. Separate methods cover the socket opening and closing, every packet sent
 * or received, and termination of the connection. There are no default methods, so an
 * implementation must supply every callback, even those it ignores. The duration passed to the TEP
 * complete callbacks is the negotiated result, not a requested value.
 */
public interface DebugListener {

	/**
	 * Called when the IoTClient's underlying TCP socket becomes open.
	 */
	void socketOpened();

	/**
	 * Called when the IoTClient's underlying TCP socket becomes closed.
	 */
	void socketClosed();
	
	/**
	 * Called when VER-DO negotiation completes successfully.
	 * @param dnpVersion The negotiated DNP version.
	 * @param dppVersion The negotiated DPP version.
	 */
	void dpsNegotiationComplete(byte dnpVersion, byte dppVersion);
	
	/**
	 * Called when VER-DO negotiation fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void dpsNegotiationFailed(IoTException exception);
	
	/**
	 * Called when VER-DSP negotiation completes successfully.
	 * @param sendAppids The appids negotiated for sending.
	 * @param receiveAppids The appids negotiated for receiving.
	 */
	void dspNegotiationComplete(Set<Short> sendAppids, Set<Short> receiveAppids);
	
	/**
	 * Called when VER-DSP negotiation fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void dspNegotiationFailed(IoTException exception);
	
	/**
	 * Called when TRP validation completes successfully.
	 *
	 * @param assignedSID the source ID assigned by the validation
	 */
	void trpValidationComplete(SourceID assignedSID);
	
	/**
	 * Called when TRP validation fails.
	 * @param exception The IoT Exception that explains why the validation failed.
	 */
	void trpValidationFailed(IoTException exception);
	

	/**
	 * Called when TEP session establishment completes successfully.
	 *
	 * @param duration the session duration resulting from the negotiation
	 * @param localExtendedPermissions permissions used locally after the negotiation
	 * @param remoteExtendedPermissions permissions used remotely after the negotiation
	 */
	void tepSessionComplete(int duration,
							PermissionMap localExtendedPermissions,
							PermissionMap remoteExtendedPermissions);

	/**
	 * Called when TEP session establishment fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void tepSessionFailed(IoTException exception);


	/**
	 * Called when a TEP session extension completes successfully.
	 *
	 * @param newLocalExtendedPermissions permissions used locally after the negotiation
	 * @param newRemoteExtendedPermissions permissions used remotely after the negotiation
	 */
	void tepExtendComplete(PermissionMap newLocalExtendedPermissions, PermissionMap newRemoteExtendedPermissions);

	/**
	 * Called when a TEP session extension fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void tepExtendFailed(IoTException exception);
	

	/**
	 * Called when TEP session re-key completes successfully.
	 *
	 * @param duration the session duration resulting from the negotiation
	 * @param newLocalExtendedPermissions permissions used locally after the negotiation
	 * @param newRemoteExtendedPermissions permissions used remotely after the negotiation
	 */
	void tepRekeyComplete(int duration, PermissionMap newLocalExtendedPermissions,
						  PermissionMap newRemoteExtendedPermissions);


	/**
	 * Called when TEP session re-keying fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void tepRekeyFailed(IoTException exception);
	
	/**
	 * Called when an IoT packet is sent.
	 * @param packet The {@link Packet} that's being sent.
	 */
	void sent(Packet packet);
	
	/**
	 * Called when an IoT packet is received.
	 * @param packet The {@link Packet} that's received.
	 */
	void received(Packet packet);

	/**
	 * Called when the client connection is terminated.
	 *
	 * @param ex the exception that triggered this termination
	 */
	void connectionTerminated(IoTException ex);
}
