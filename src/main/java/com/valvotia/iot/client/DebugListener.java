package com.valvotia.iot.client;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.security.permission.PermissionMap;

import java.util.Set;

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
	 * @param localVersion The version the local side will use.
	 * @param remoteVersion The version the remote side will use. 
	 */
	void dpsNegotiationComplete(byte localVersion, byte remoteVersion);
	
	/**
	 * Called when VER-DO negotiation fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void dpsNegotiationFailed(IoTException exception);
	
	/**
	 * Called when VER-DSP negotiation completes successfully.
	 * @param localDSPVersions The DSP versions supported by the local side.
	 * @param remoteDSPVersions The DSP versions supported by the remote side.
	 */
	void dspNegotiationComplete(Set<Short> localDSPVersions, Set<Short> remoteDSPVersions);
	
	/**
	 * Called when VER-DSP negotiation fails.
	 * @param exception The IoT Exception that explains why the negotiation failed.
	 */
	void dspNegotiationFailed(IoTException exception);
	
	/**
	 * Called when TRP validation completes successfully.
	 *
	 * @param peerSourceID the peer's source ID
	 */
	void trpValidationComplete(SourceID peerSourceID);
	
	/**
	 * Called when TRP validation fails.
	 * @param exception The IoT Exception that explains why the validation failed.
	 */
	void trpValidationFailed(IoTException exception);
	

	/**
	 * Called when TEP session establishment completes successfully.
	 *
	 * @param sessionID the session ID resulting from the negotiation
	 * @param localExtendedPermissions permissions used locally after the negotiation
	 * @param remoteExtendedPermissions permissions used remotely after the negotiation
	 */
	void tepSessionComplete(int sessionID,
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
	 * @param newSessionID the session ID resulting from the negotiation
	 * @param newLocalExtendedPermissions permissions used locally after the negotiation
	 * @param newRemoteExtendedPermissions permissions used remotely after the negotiation
	 */
	void tepRekeyComplete(int newSessionID, PermissionMap newLocalExtendedPermissions,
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
