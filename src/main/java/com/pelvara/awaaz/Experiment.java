package com.pelvara.awaaz;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Offline test that encodes raw audio from external storage into Opus. Each packet is written as a
 * length-prefixed record.
 */
public class Experiment {

	Context context;
	
	public Experiment(Context c) {
		this.context = c;
	}
	
	public void run() {
		
		// read in the raw pcm file
        byte[] origAudio = readFile("awaaz.dat");
        
        if (origAudio == null)
        {
        	// File could not be read.
        	return;
        }
		
        // === testing with our Opus Droid wrapper. ===
		OpusWrapper opus = new OpusWrapper();
		opus.getEncoder(48000, 1, Utils.DEFAULT_BITRATE);
		
		int audioChunkSize = 7680;
		
		byte[] pcmToEncode = new byte[audioChunkSize];
		
		byte[] encOut = new byte[10000];
		
		// The output is capped at 3000 * 1024 = 3,072,000 bytes of records.
		byte[] encodedBuffer = new byte[3000 * 1024];
		int encodedBufferPos = 0;
		
		// encode the audio chunk by chunk
		for (int i=0; i<=(origAudio.length - audioChunkSize); i+=audioChunkSize)
		{
			// Every whole chunk is encoded. For a 15360-byte file offsets 0 and 7680 are encoded;
			// a tail shorter than a chunk is not.
			System.arraycopy(origAudio, i, pcmToEncode, 0,  audioChunkSize);
	  		  			
	  		int len = 0;
	  		
	  		try
	  		{
	  			// If an exception is thrown, len stays 0 and this chunk adds no record.
	  			len = opus.queue(pcmToEncode, 2880, encOut, encOut.length);
	  		}
	  		catch (Exception e)
	  		{
	  			e.printStackTrace();
	  		}
	  		
	  		if (len > 0)
	  		{
	  			// trim the compressed data to its actual length
	  			byte[] encOutCopy = new byte[len];
	  			System.arraycopy(encOut, 0, encOutCopy, 0, len);
	  			
	  			// Record layout is a 4-byte big-endian packet length, 4 zero bytes, then the
	  			// packet. A 120-byte packet takes 128 bytes.
	  			ByteBuffer buf = ByteBuffer.allocate(4);
	  			buf.order(ByteOrder.BIG_ENDIAN);
				buf.putInt(encOutCopy.length);
				
				System.arraycopy(buf.array(), 0, encodedBuffer, encodedBufferPos, 4);
				
				// put zeros for the next 4 bytes
				byte[] ts = new byte[4];
				System.arraycopy(ts, 0, encodedBuffer, encodedBufferPos + 4, 4);
				
				encodedBufferPos += 8;
				
				System.arraycopy(encOutCopy, 0, encodedBuffer, encodedBufferPos, encOutCopy.length);
				encodedBufferPos += encOutCopy.length;
	  		}
		}
		
		// store the opus file
		byte[] toWrite = new byte[encodedBufferPos];
		System.arraycopy(encodedBuffer, 0, toWrite, 0, encodedBufferPos);
		writeFile(toWrite, "awaaz.opus");
		
		Toast.makeText(this.context, "Experiment over.", Toast.LENGTH_SHORT).show();
		
	}
	
	
	private void writeFile(byte[] newBuf, String filename)
    {
        File newfile = new File(Environment.getExternalStorageDirectory(), filename);
        
        if (newfile.exists())
        {
        	newfile.delete();	//delete if file already exists (overwrite)
        }
        
        FileOutputStream fos;
        
		try
		{
			fos = new FileOutputStream(newfile.getPath());
			try {
				fos.write(newBuf);
			} finally {
				fos.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    
    
	/**
	 * Returns null when the file is missing or cannot be read, and run() then stops.
	 */
	private byte[] readFile(String filename)
    {
    	/*
    	 * This method reads the raw contents of a file and returns them as a byte[]
    	 */
    	
    	File tempfile = new File(Environment.getExternalStorageDirectory(), filename);

    	try
    	{
	    	FileInputStream fis = new FileInputStream(tempfile);
	    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    	
	    	byte[] data = new byte[16384];

	    	int nRead;
	    	
	    	try {
	    	while ((nRead = fis.read(data, 0, data.length)) != -1)
	    	{
	    		buffer.write(data, 0, nRead);
	    	}
	    	} finally {
	    		fis.close();
	    	}
	    	
	    	buffer.flush();
	    	
	    	return buffer.toByteArray();
    	}
    	catch (FileNotFoundException fnfe)
    	{
    		Log.e("awaaz experiment", "FileNotFoundException: " + fnfe.toString());
    	}
    	catch (IOException e)
    	{
    		Log.e("awaaz experiment", "IOException: " + e.toString());
    	}
    	
    	return null;
    }
	
	
	
}
