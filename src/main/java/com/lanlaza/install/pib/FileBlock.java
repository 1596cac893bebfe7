package com.lanlaza.install.pib;

import com.lanlaza.install.common.InstallProgress;
import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** ***********************************************************************
 * Top-level block "FileBlock" (version 1, never compressed) holding the
 * payload of one stored file as XDR opaque data: int32 length, the bytes,
 * zero padding to a multiple of 4. It follows the FileIDBlock naming it.
 ******************************************************************** */
public class FileBlock
{
	public final static int BLOCKVER = 1;

	private final static int BUFFER_SIZE = 65536;

	/**
	 * Copies the payload of the block whose header getNextBlock has just read to out, in chunks,
	 * and leaves the file pointer on the next block header. After each chunk progress, when not
	 * null, gets the running byte total. out is not closed.
	 *
	 * @throws IOException if out is null, the block is compressed, the length is negative or
	 * the file ends inside the payload
	 */
	public static void readBlock(PibFile pibFile, int[] blockparm, OutputStream out,
			InstallProgress progress) throws IOException
	{
		if (out == null)
			throw new IOException("FileBlock: no output stream");
		if (blockparm[1] > 0)
			throw new IOException("FileBlock: compressed FileBlock not supported");

		RandomAccessFile raf = pibFile.getFile();
		int len = raf.readInt();
		if (len < 0)
			throw new IOException("FileBlock: invalid payload length " + len);

		byte[] buf = new byte[Math.min(len, BUFFER_SIZE)];
		int total = 0;
		while (total < len)
		{
			int n = raf.read(buf, 0, Math.min(buf.length, len - total));
			if (n < 0)
				throw new EOFException("FileBlock: end of file after " + total + " of " + len + " bytes");
			out.write(buf, 0, n);
			total += n;
			if (progress != null)
				progress.progressUpdate(total);
		}
		pibFile.SkipBlock(blockparm[0]);
	}

	/**
	 * Writes one FileBlock holding payload (null is written as an empty payload).
	 */
	public static boolean writeBlock(PibFile pibFile, byte[] payload)
	{
		return pibFile.openblock("FileBlock", BLOCKVER) &&
			Xdr.writeBytes(pibFile.getFile(), payload) &&
			pibFile.closeblock();
	}
}
