/*
 * Holds a client's configuration: system options decoded field by field from a received buffer,
 * audio and client options built from their own buffers, user-interface options, the selector
 * configuration, and the Client that supplies the label map and displayed selector list. The
 * serializing getters need their ByteBuffer setters to have run first, since audioOptions and
 * clientOptions start null. IP addresses are kept as 32-bit values with the first dotted octet in
 * the lowest byte, and convertIpToString and both string setters use that same order. Static
 * helpers parse labels into a map and pick a display name for a selector.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.IntracomDefines;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationData {
	private AudioOptions audioOptions;
	private SystemOptions systemOptions;
	private ClientOptions clientOptions;
	private UserInterfaceOptions userInterfaceOptions;
	
	/**
	 * Used to fetch the displayed selector list when gains are changed or reset; set once in the
	 * constructor.
	 */
	private Client client;

	private SelectorConfiguration selectorConfiguration;

	private static String convertIpToString(long ipAddress) {
		return (ipAddress & 0x000000FFL) + "." + ((ipAddress >> 8) & 0x000000FFL) + "." + ((ipAddress >> 16) & 0x000000FFL) + "." + ((ipAddress >> 24) & 0x000000FFL);
	}
	
	/**
	 * Parses one label record from the buffer, advancing its position, and stores it in the map
	 * under its label ID, replacing any earlier entry with that ID. Records with label ID -1 are
	 * read but dropped. When the record is a client label whose index matches the client's own,
	 * the client's selector name and label ID are also updated. An encoding failure prints the
	 * stack trace and leaves the map unchanged.
	 */
	public static void updateLabelMap(short labelID, ByteBuffer byteBuffer, LinkedHashMap<Short, LabelInfo> map, Client client) {
		try {
			LabelInfo labelInfo = new LabelInfo(byteBuffer);
			if (labelInfo.getLabelId() != -1 ) {
				if (labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT) && labelInfo.getLabelIndex() == client.getClientLabelIndex()) {
					Debug.outputDebugMessage("Found this client's label at label index " + labelInfo.getLabelIndex() + ", name = " + labelInfo.getSelectorName());
					client.setClientSelectorName(labelInfo.getSelectorName());
					client.setClientLabelId(labelInfo.getLabelId());
				}
				map.put(labelInfo.getLabelId(), labelInfo);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * systemOptions is created empty so that setSystemOptions and the IP setters can fill it in
	 * place.
	 */
	public ConfigurationData(Client client, UserInterfaceOptions.SelectorStyle selectorStyle, UserInterfaceOptions.SelectorSize selectorSize) {
		this.client = client;
		
		systemOptions = new SystemOptions();
        userInterfaceOptions = new UserInterfaceOptions(selectorStyle, selectorSize);
	}
	
	public SelectorConfiguration getSelectorConfiguration() {
		return this.selectorConfiguration;
	}
	
	public AudioOptions getAudioOptions() {
		return audioOptions;
	}
	
	/**
	 * Throws NullPointerException if setAudioOptions has not run yet.
	 */
	public byte[] getClientAudioData(){
		return this.audioOptions.toByteArray();
	}
	
	public byte[] getClientOptionData() {
		return this.clientOptions.toByteArray();
	}
	
	public ClientOptions getClientOptions() {
		return this.clientOptions;
	}
	
	public UserInterfaceOptions getUserInterfaceOptions() {
		return this.userInterfaceOptions;
	}

	public long getIpAddress() {
		return systemOptions.dwIpAddress;
	}
	
	public String getIpAddressAsString() {
		return convertIpToString(systemOptions.dwIpAddress);
	}
	
	public long getIpAddressForSecondaryServer() {
		return systemOptions.dwIpAddressForSecondaryServer;
	}
	
	public String getIpAddressForSecondaryServerAsString() {
		return convertIpToString(systemOptions.dwIpAddressForSecondaryServer);
	}
	
	public int getIpPortForAudio() {
		return systemOptions.wIpPortForAudio;
	}
	
	public int getIpPortForData() {
		return systemOptions.wIpPortForData;
	}

	public int getIpPortForSecondaryServerAudio() {
		return systemOptions.wIpPortForSecondaryServerAudio;
	}

	public int getIpPortForSecondaryServerData() {
		return systemOptions.wIpPortForSecondaryServerData;
	}
	
	public void setSelectorConfiguration(SelectorConfiguration selectorConfiguration) {
		this.selectorConfiguration = selectorConfiguration;
	}
	
	public SystemOptions getSystemOptions() {
		return systemOptions;
	}
	
	public void setAudioOptions(ByteBuffer byteBuffer) {
		this.audioOptions = new AudioOptions(byteBuffer);
	}
	
	public void setClientOptions(ByteBuffer byteBuffer) {
		this.clientOptions = new ClientOptions(byteBuffer);
	}
	
	public void setHideDisabledSelectors(boolean hideDisabledSelectors) {
		this.clientOptions.setHideDisabledSelectors(hideDisabledSelectors);
	}
	
	public void setHideSelectorLegends(boolean hideSelectorLegends) {
		this.clientOptions.setHideSelectorLegends(hideSelectorLegends);
	}

	public void setIpAddress(int address) {
		this.systemOptions.dwIpAddress = address;
	}

	/**
	 * Accepts a literal address or a host name: when Client.getByteAddress yields bytes they are
	 * wrapped without a lookup, otherwise InetAddress.getByName resolves the name, which may query
	 * DNS. Returns true when resolution fails, leaving dwIpAddress unchanged, and false after
	 * storing the new address.
	 */
	public boolean setIpAddress(String sIpAddress) {
		InetAddress inetAddress = null;
		
		byte[] byteAddress = Client.getByteAddress(sIpAddress);
		
        try {
        	
        	if (byteAddress != null) {
        		inetAddress = InetAddress.getByAddress(byteAddress);
        	} else { 
                inetAddress = InetAddress.getByName(sIpAddress);
        	}
        	        	
		} catch (UnknownHostException e) {
			Debug.outputDebugMessage(e.getMessage());

			return true;
		}
        
        byte[] addressParts = inetAddress.getAddress();
        
        int iIpAddress = 
        	Integer.valueOf(addressParts[0] & 0xff) 
        	+ (Integer.valueOf(addressParts[1] & 0xff) << 8)
        	+ (Integer.valueOf(addressParts[2] & 0xff) << 16)
        	+ (Integer.valueOf(addressParts[3] & 0xff) << 24);

		this.systemOptions.dwIpAddress = iIpAddress;

		return false;
	}

	public void setIpAddressForSecondaryServer(int address) {
		this.systemOptions.dwIpAddressForSecondaryServer = address;
	}

	public void setIpAddressForSecondaryServer(String sIpAddress) {
		// String.split takes a regular expression, in which a bare dot matches any character, so
		// it has to be escaped. A non-numeric part makes Integer.valueOf throw
		// NumberFormatException, and the assert only runs when assertions are enabled.
		String[] addressParts = sIpAddress.split("\\."); // PERIOD ALONE WONT WORK
        assert addressParts.length == 4;
        
        int iIpAddress = 
        	Integer.valueOf(addressParts[0]) 
        	+ (Integer.valueOf(addressParts[1]) << 8)
        	+ (Integer.valueOf(addressParts[2]) << 16)
        	+ (Integer.valueOf(addressParts[3]) << 24);

		this.systemOptions.dwIpAddressForSecondaryServer = iIpAddress;
	}

	public void setIpPortForAudio(int port) {
		this.systemOptions.wIpPortForAudio = port;
	}

	public void setIpPortForData(int port) {
		this.systemOptions.wIpPortForData = port;
	}
	
	public void setIpPortForSecondaryServerAudio(int port) {
		this.systemOptions.wIpPortForSecondaryServerAudio = port;
	}

	public void setIpPortForSecondaryServerData(int port) {
		this.systemOptions.wIpPortForSecondaryServerData = port;
	}

	/**
	 * Advances the buffer past messageDetail label records, logging each selector name; a count of
	 * zero or less reads nothing.
	 */
	public void setLabelList(short messageDetail, ByteBuffer byteBuffer) {
		Debug.outputDebugMessage("Creating " + messageDetail + " labels");

		for (int i = 0; i < messageDetail; i++) {
			try {
				LabelInfo labelInfo = new LabelInfo(byteBuffer);

				Debug.outputDebugMessage(labelInfo.getSelectorName());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The read order is the wire layout, so moving or removing a line shifts every later field.
	 * Byte order is whatever the caller set on the buffer. Unsigned fields are masked, so port
	 * bytes 0xFFFF read as 65535 rather than -1.
	 */
	public void setSystemOptions(ByteBuffer byteBuffer) {
		this.systemOptions.wIpPortForAudio = byteBuffer.getShort() & 0xffff;
		this.systemOptions.wAudioMixSampleRateInHz = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwVoiceActivityIndicationTextColor = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.dwVoiceActivityIndicationBackgroundColor = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForData = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddress = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForSecondaryServerData = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressForSecondaryServer = byteBuffer.getInt() & 0xffffffffL;
		// Read without masking, so a byte above 127 comes out as a negative step.
		this.systemOptions.cAudioOutputLevelGainStep = byteBuffer.get();
		this.systemOptions.wIpPortForSecondaryServerAudio = byteBuffer.getShort() & 0xffff;	
		this.systemOptions.wIpPortForSip = byteBuffer.getShort() & 0xffff;
		// The SIP domain name occupies a fixed 51 bytes; the String is decoded with the platform
		// default charset and keeps all 51 bytes, including any trailing padding.
		byte [] buffer = new byte[51];
		byteBuffer.get(buffer);
		this.systemOptions.szSipDomainName = new String(buffer);
		this.systemOptions.wIpPortForRtpAudioBase = byteBuffer.getShort() & 0xffff;
		this.systemOptions.wIpPortForFailoverData = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressOfNatForPrimaryServer = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.dwIpAddressOfNatForSecondaryServer = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.dwIpAddressOfInterfaceForTelexTrunkMaster = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.dwIpAddressForTelexTrunkMasterMain = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForTelexTrunkMasterMain = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressOfInterfaceForDelecOratis = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.dwIpAddressForDelecOratis = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForDelecOratisData = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressForMasterVcomTrunkingServer = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForMasterVcomTrunkingServerData = byteBuffer.getShort() & 0xffff;
		this.systemOptions.wFailoverActivationDelay = byteBuffer.getShort() & 0xffff;
		this.systemOptions.eAutomaticFailbackType = SystemOptions.AutomaticFailbackType.get(byteBuffer.get());
		this.systemOptions.wAutomaticFailbackTimeHours = byteBuffer.getShort() & 0xffff;
		this.systemOptions.wAutomaticFailbackTimeMinutes = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressForVcomVideoRouter = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForVcomVideoRouterRtsp = byteBuffer.getShort() & 0xffff;
		this.systemOptions.wIpPortForVcomVideoRouterRtspAndRtpOverHttp = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressForTelexTrunkMasterBackup = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForTelexTrunkMasterBackup = byteBuffer.getShort() & 0xffff;
		this.systemOptions.dwIpAddressForGeoMappingServer = byteBuffer.getInt() & 0xffffffffL;
		this.systemOptions.wIpPortForGeoMappingServer = byteBuffer.getShort() & 0xffff;
	}

	/**
	 * Changes one selector's receive gain by siVolumeDelta, or moves every other displayed
	 * selector by the opposite amount instead. Gains are judged on the combined step: system step
	 * plus client output level plus the selector's own step, e.g. 2 + 1 + 3 = 6. Returns true when
	 * the other selectors were changed. Requires audioOptions to be set.
	 */
	public boolean changeSelectorAudioReceiveLevelGain(ClientSelectorDescriptor clientSelectorDescriptor, short siVolumeDelta) {
		LinkedHashMap<Short, LabelInfo> map = (LinkedHashMap<Short, LabelInfo>) this.client.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null);
		CopyOnWriteArrayList<ClientSelectorDescriptor> selectorList = client.getDisplayedSelectorList();
		boolean bChangeAllOtherGains = false;
		
		int systemPlusClientAudioOutputLevelGainStep = this.systemOptions.cAudioOutputLevelGainStep + this.audioOptions.cAudioOutputLevel;
		int adjustedSelectorReceiveLevelGainStep = systemPlusClientAudioOutputLevelGainStep + clientSelectorDescriptor.audioReceiveLevelGainStep;
		
		// Determine whether to change all other gains or just this selector's gain
		if ((siVolumeDelta > 0) && (adjustedSelectorReceiveLevelGainStep >= IntracomDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP)) {
			// A selector already at or above the maximum can't go higher, so raising it lowers the
			// others instead.
			bChangeAllOtherGains = true;
		} else if ((siVolumeDelta < 0) && (adjustedSelectorReceiveLevelGainStep >= IntracomDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP)) {
			// Lowering from the maximum raises the others back only if every other selector with a
			// different label ID has a negative step. Any one at zero or above means this selector
			// alone is lowered. With no such selector the flag stays true.
			bChangeAllOtherGains = true;
			
			for (int i = 0; i < selectorList.size(); i++) {
				if ((selectorList.get(i) != clientSelectorDescriptor)
					&& (selectorList.get(i).labelId != clientSelectorDescriptor.labelId)) {
					if (selectorList.get(i).audioReceiveLevelGainStep >= 0) {
						bChangeAllOtherGains = false;
						break;
					}
				}
			}
		}
		
		if (bChangeAllOtherGains) {
			// From here the delta is negated, so the bounds test below checks the direction the
			// others move in. Duplicates of this selector pass that test too but are overwritten
			// by the final loop.
			siVolumeDelta = (short) - siVolumeDelta; // use the inverse of the delta for the other selectors

			// Modify all other selectors' gains by the inverse of the delta change
			for (int i = 0; i < selectorList.size(); i++) {
				if (selectorList.get(i) != clientSelectorDescriptor) {
					int adjustedOtherSelectorReceiveLevelGainStep = systemPlusClientAudioOutputLevelGainStep + selectorList.get(i).audioReceiveLevelGainStep;
					
					// A step is applied only while the combined value lies strictly inside the
					// minimum and maximum; the whole delta is added at once with no clamping.
					if (((siVolumeDelta < 0) && (adjustedOtherSelectorReceiveLevelGainStep > IntracomDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP))
					|| ((siVolumeDelta > 0) && (adjustedOtherSelectorReceiveLevelGainStep < IntracomDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP))) {
						selectorList.get(i).audioReceiveLevelGainStep += siVolumeDelta;
					}
				}
			}
		} else {
			// Modify only this selector's gain
			if (((siVolumeDelta < 0) && (adjustedSelectorReceiveLevelGainStep > IntracomDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP))
			|| ((siVolumeDelta > 0) && (adjustedSelectorReceiveLevelGainStep < IntracomDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP))) {
				// Lowering needs this selector's combined step above the minimum and raising needs
				// it below the maximum; at a bound the gain stays as is.
				clientSelectorDescriptor.audioReceiveLevelGainStep += siVolumeDelta;
			}
		}
		
		// Also adjust the gain for any duplicate selectors
		for (int i = 0; i < selectorList.size(); i++) {
			// Copies the resulting step to every other displayed selector with this label ID, so
			// duplicated buttons match whichever branch ran.
			if (selectorList.get(i) != clientSelectorDescriptor
					&& selectorList.get(i).labelId == clientSelectorDescriptor.labelId) {
				selectorList.get(i).audioReceiveLevelGainStep = clientSelectorDescriptor.audioReceiveLevelGainStep;
			}
		}

		return bChangeAllOtherGains;
	}
	
	/**
	 * The copy-on-write list iterates over a snapshot, so entries added during the loop are not
	 * reset.
	 */
	public void resetAudioReceiveLevelGain() {
		CopyOnWriteArrayList<ClientSelectorDescriptor> selectorList = client.getDisplayedSelectorList();
		
		for (ClientSelectorDescriptor selector: selectorList) {
			selector.audioReceiveLevelGainStep = 0;
		}
	}
	
	/**
	 * A null labelType throws NullPointerException.
	 */
	public static boolean IsSipDevice(LabelType labelType)
	{
	    return labelType.equals(LabelType.SIP_HARDPHONE)                     ||
	           labelType.equals(LabelType.SIP_SOFTPHONE)                     ||
	           labelType.equals(LabelType.SIP_TELEPHONE_ADAPTER)             ||
	           labelType.equals(LabelType.SIP_TELEPHONE_INTERFACE);
	}

	/**
	 * Prefers the listen-only name for a LISTEN selector when it is non-empty, then the selector
	 * name, then the long external name if it is longer than four characters, and otherwise the
	 * short external name. So a label with empty selector names and a four-character long name
	 * falls back to the short one. Returns null when no label info was found.
	 */
	public static String getLabelSelectorName(SelectorDescriptor selectorDescriptor, LabelInfo labelInfo) {
		if (labelInfo == null) return null;
		
		if ((selectorDescriptor.selectorType.equals(SelectorType.LISTEN))
			&& !labelInfo.getSelectorListenOnlyName().isEmpty()) {
			return labelInfo.getSelectorListenOnlyName();
		} else if (!labelInfo.getSelectorName().isEmpty()) {
			return labelInfo.getSelectorName();
		} else if (labelInfo.getExternalNameLong().length() > 4) {
			return labelInfo.getExternalNameLong();
		} else {
			return labelInfo.getExternalNameShort();
		}
	}
}
