/*
 * Holds audio packets that arrived out of order, up to a fixed depth. saveOutOfSequencePacket adds
 * a packet only while the list has room and its frame is at most MAX_FRAME_SIZE; otherwise the
 * packet is dropped and the stored IDs are logged. findExactPacket and findClosestPacket each
 * remove the packet they return, and flush empties the list.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.types.AudioPacket;

import java.util.ArrayList;

public class AudioPacketResequencer {
	public static final int MAX_RESEQUENCER_DEPTH = 10;
	public static final int MAX_FRAME_SIZE =  1400;
	private ArrayList<AudioPacket> audioPacketList;
	private int depth = MAX_RESEQUENCER_DEPTH;
	public int getDepth() { return depth; }

	public AudioPacketResequencer()
    {
    	//We will maintain our list pre-allocated in the buffer
    	audioPacketList = new ArrayList<AudioPacket>(this.depth);
    }

	public AudioPacketResequencer(byte depth) {
		// A negative byte makes the ArrayList constructor below throw IllegalArgumentException.
		this.depth = depth;
		//We will maintain our list pre-allocated in the buffer
		audioPacketList = new ArrayList<AudioPacket>(this.depth);
	}

	public int getNumSavedPackets()
	{
		return audioPacketList.size();
	}

	public AudioPacket findExactPacket(short wSequentialPacketId)
	{
		AudioPacket foundPacket = null;

		// look through the list to find the packet with our target seq ID
		for (AudioPacket packet : audioPacketList) {
			if (packet.getAudioFrame().getSequentialPacketId() == wSequentialPacketId)
			{
				foundPacket = packet;
				break;
			}
		}

		// if we found the packet, remove it from the list
		audioPacketList.remove(foundPacket);

		return foundPacket;
	}

	public AudioPacket findClosestPacket(short wSequentialPacketId)
	{
		AudioPacket pAudioOutOfSequencePacket = null;
		int iIndexOfClosestPacket = -1;
		short wSmallestDifferential = Short.MAX_VALUE;
		for (int i =0; i < audioPacketList.size(); i++)
		{
			// The cast keeps the difference in 16-bit signed range so IDs wrap: target 32767 and
			// stored -32768 give 1, not -65535. The smallest signed value wins, so for target 100
			// with stored 98 and 103 the differentials -2 and 3 pick 98.
			short wDifferential = (short) (audioPacketList.get(i).getAudioFrame().getSequentialPacketId() - wSequentialPacketId);
			if (wDifferential < wSmallestDifferential)
			{
				wSmallestDifferential = wDifferential;
				iIndexOfClosestPacket = i;
			}
		}

		if (iIndexOfClosestPacket != -1)
		{
			pAudioOutOfSequencePacket = audioPacketList.get(iIndexOfClosestPacket);
			audioPacketList.remove(pAudioOutOfSequencePacket);
		}

		return pAudioOutOfSequencePacket;
	}

	public void saveOutOfSequencePacket(AudioPacket audioReceivePacket)
	{
		boolean bSaved = false;

		if (audioPacketList.size() < depth)
		{
			if (audioReceivePacket.getAudioFrame().getFrameSize() <= MAX_FRAME_SIZE)
			{
				audioPacketList.add(audioReceivePacket);
				bSaved = true;
			}
			else
			{
				Debug.outputDebugMessage("ERROR: Source packet size too large!");
			}
		}

		// A full list and an oversized frame both end here; the packet is dropped and the IDs
		// still held are logged.
		if (bSaved == false)
		{
			Debug.outputDebugMessage("ERROR: Unable to save out of sequence packet!");
			for (int i = 0; i < audioPacketList.size(); i++)
			{
				Debug.outputDebugMessage(String.format("Postion: %d:, Packet ID: %d",i, audioPacketList.get(i).getAudioFrame().getSequentialPacketId()));
			}
		}
	}

	public void flush() {
		audioPacketList.clear();
	}
}
