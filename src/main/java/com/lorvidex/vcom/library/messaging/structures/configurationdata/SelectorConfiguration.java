package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The header is 28 bytes: method 1, unused 1, detail 2, reserved 20, selector count 2, buttons per
 * row 2.
 */
public class SelectorConfiguration {

	private byte selectorActivationMethod;
	private short selectorActivationDetail;

	private byte ucReserved[] = new byte[20];

	private short numSelectors;

	private short buttonsPerRow;

	public byte getSelectorActivationMethod() {
		return selectorActivationMethod;
	}
	
	public short getSelectorActivationDetail() {
		return selectorActivationDetail;
	}
	
	public byte[] getUcReserved() {
		return ucReserved;
	}
	
	public short getNumSelectors() {
		return numSelectors;
	}
	
	public short getButtonsPerRow() {
		return buttonsPerRow;
	}
	
	public void setButtonsPerRow(short buttonsPerRow) {
		this.buttonsPerRow = buttonsPerRow;
	}
	
	public void incrementNumSelectors() {
		this.numSelectors++;
	}

	/**
	 * Reads the header, then treats every remaining byte as selector descriptors, so the buffer
	 * must end at the last descriptor. The header count is kept as received, not recounted.
	 */
	public SelectorConfiguration(ByteBuffer byteBuffer, CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorDescriptorList, Client client) {
		
		// Get selectorActivationMethod of 1 byte
		this.selectorActivationMethod = byteBuffer.get();

		// Skip the next byte, which is not used
		byteBuffer.get();

		// Get selectorActivationDetail of 2 bytes
		 selectorActivationDetail = byteBuffer.getShort();
		 
		 // Get reserved info
		 byteBuffer.get(this.ucReserved);
		 
		 // Get number of selectors
		 this.numSelectors = byteBuffer.getShort();
		 
		 // Get number of buttons per row
		 buttonsPerRow = byteBuffer.getShort();
		 
		 SelectorDescriptor selectorDescriptor = null;
		 
		 LinkedHashMap<Short, LabelInfo> map =  (LinkedHashMap<Short, LabelInfo>) client.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null);
		 
		 // Make a copy of the current selector list that may have been previously modified by the user,
		 // then call clear() on the master list.  We'll base our updates on the copied saved list.
		 CopyOnWriteArrayList<ClientSelectorDescriptor> savedSelectorDescriptorList = (CopyOnWriteArrayList<ClientSelectorDescriptor>)masterSelectorDescriptorList.clone();
		 // The saved copy keeps the previous descriptor objects and their user state after the
		 // master list is emptied.
		 masterSelectorDescriptorList.clear();
		 
		 while (byteBuffer.remaining() > 0) {
			selectorDescriptor = new ClientSelectorDescriptor(byteBuffer);
			
			// Descriptors match by label ID and type, and a repeat updates the existing entry.
			// Spacers all share ID -1 and type SPACER, so they bypass matching and each one is
			// added.
			if (selectorDescriptor.labelId != -1) {
				 // It may already exist in the list because it was duplicated; if so
				 // update the selector's states with the newly received selectorDescriptor.
				 if (masterSelectorDescriptorList.contains(selectorDescriptor) == true) {
					 masterSelectorDescriptorList.get(masterSelectorDescriptorList.indexOf(selectorDescriptor)).update(selectorDescriptor);
				 } else {
					 masterSelectorDescriptorList.add(new ClientSelectorDescriptor(selectorDescriptor));
				 }		
			 } else {
				 masterSelectorDescriptorList.add(new ClientSelectorDescriptor(selectorDescriptor));
			 }
		 }
		 
		 for (ClientSelectorDescriptor masterSelector: masterSelectorDescriptorList) {
			 // Handle restored lock of selector talk or RX
			 if (savedSelectorDescriptorList.contains(masterSelector)) {	
				 // Saved state is copied onto each matching new selector. A spacer matches the
				 // first saved spacer.
				 ClientSelectorDescriptor savedSelectorDescriptor = savedSelectorDescriptorList.get(savedSelectorDescriptorList.indexOf(masterSelector));
				 
				 masterSelector.copyFrom(savedSelectorDescriptor);

				 // Only keep a restored lock on an always-on selector
				 if (masterSelector.isLocked() == true && masterSelector.alwaysOnInvisible == false && masterSelector.alwaysOnVisible == false) {
					 masterSelector.setLocked(false);
				 }
			 }
		 }
		 
		 // Release listen and talk for selectors that are no longer present
		 for (ClientSelectorDescriptor savedSelectorDescriptor: savedSelectorDescriptorList) {
			 // Each removed selector that was listening or talking lowers the client's listen or
			 // talk count by one.
			 if (masterSelectorDescriptorList.contains(savedSelectorDescriptor) == false) {
				 if (savedSelectorDescriptor.isRxOn()) {
					 client.modifyListenOn(-1);
				 }
				 if (savedSelectorDescriptor.isTxOn()) {
					 client.modifyTalkOn(-1);
				 }
			 }
		 }
	}

	public byte[] toByteArray() {
		// 28 = 1 + 1 + 2 + 20 + 2 + 2. Only the header is written; the descriptors are not
		// included.
		ByteBuffer b = ByteBuffer.allocate(28); // must be the number of bytes in this struct
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put(this.selectorActivationMethod);
		b.put((byte)0); // unused byte, written as zero
		b.putShort(this.selectorActivationDetail);
		b.put(this.ucReserved);
		b.putShort(this.numSelectors);
		b.putShort(this.buttonsPerRow);
				
		return b.array();
	}
}
