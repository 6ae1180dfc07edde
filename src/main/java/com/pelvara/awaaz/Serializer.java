/*
 * Converts AwaazDataPacket objects to and from the protobuf DataPacket wire form: serialize copies
 * every field into a builder and returns its bytes, and deserialize parses those bytes and fills a
 * new packet.
 */
package com.pelvara.awaaz;

import com.google.protobuf.ByteString;

import java.io.IOException;

public class Serializer {

	  public static byte[] serialize(AwaazDataPacket obj) throws IOException {
	             
		  DataPacketProtos.DataPacket.Builder protoBufBuilder = DataPacketProtos.DataPacket.newBuilder();
	     		      
		  // Null data or destination IP is left unset, because protobuf setters reject null. On
		  // the receiving side those fields come back as an empty array and an empty string.
		  if(obj.getData()!=null)
			  protoBufBuilder.setData(ByteString.copyFrom(obj.getData()));
		  if(obj.getDestinationIP()!=null)
			  protoBufBuilder.setDestinationIP(obj.getDestinationIP());
	      
		  protoBufBuilder.setEncrypted(obj.isEncrypted())
	      .setPacketType(obj.getType().getValue())
	      .setDestinationPort(obj.getDestinationPort())
	      .setPacketNumber(obj.getPacketNumber())
	      .setRequiresAck(obj.isRequiresAck())
	      .setTimestamp(obj.getTimestamp())
	      .setVoicePacketNumber(obj.getVoicePacketNumber());	      	      
	      
	      DataPacketProtos.DataPacket dp = protoBufBuilder.build();
	              
	      return dp.toByteArray();
	    
	  }

	  /**
	   * Returns Object, so callers cast the result to AwaazDataPacket. Malformed bytes make
	   * parseFrom throw an IOException subclass.
	   */
	  public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
	    
		DataPacketProtos.DataPacket protoBuf = DataPacketProtos.DataPacket.parseFrom(data);  
		  
		AwaazDataPacket adp = new AwaazDataPacket();
		
		adp.packetType = AwaazDataPacket.PacketType.fromValue(protoBuf.getPacketType());
		adp.setEncrypted(protoBuf.getEncrypted());
		adp.data = protoBuf.getData().toByteArray();
		adp.destinationIP = protoBuf.getDestinationIP();
		adp.destinationPort = protoBuf.getDestinationPort();
		adp.setPacketNumber(protoBuf.getPacketNumber());
		adp.setRequiresAck(protoBuf.getRequiresAck());
		adp.setVoicePacketNumber(protoBuf.getVoicePacketNumber());
		adp.setTimestamp(protoBuf.getTimestamp());
		
		return adp;
	  }
	
	
}
