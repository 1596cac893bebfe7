package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/** ***********************************************************************
 * Base of the records written inline in an Application or FeatureSet body.
 *
 * A record has no block header and no version of its own: the BLOCKVER of the
 * enclosing block fixes its layout. Each subclass lists its layout once, in
 * readBlock(DataInputStream) and writeBlock(DataOutputStream). The PibFile forms
 * read and write the same bytes at the file pointer, through streams over the
 * RandomAccessFile. isEqual, compare and dumpBlock walk the public instance
 * fields, so a field added to a record is covered by them without more code.
 ******************************************************************** */
abstract class PibRecord
{
	/**
	 * Reads the record in layout order. Any exception may escape; the readers of the
	 * enclosing block report it.
	 */
	public abstract void readBlock(DataInputStream in) throws Exception;

	/**
	 * Writes the record in layout order. Returns false at the first failed write.
	 */
	public abstract boolean writeBlock(DataOutputStream out);

	/**
	 * Writes the same bytes as writeBlock(DataOutputStream) at the file pointer.
	 */
	public boolean writeBlock(PibFile pibFile)
	{
		return writeBlock(output(pibFile));
	}

	/** **********************************************************************
	 * Streams over the file of a PibFile
	 ********************************************************************* */

	/**
	 * DataInputStream keeps no buffer of its own, so reading through this view leaves the file
	 * pointer right after the last byte the record used, where the next field starts.
	 */
	static DataInputStream input(PibFile pibFile)
	{
		final RandomAccessFile raf = pibFile.getFile();
		return new DataInputStream(new InputStream()
		{
			public int read() throws IOException
			{
				return raf.read();
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				return raf.read(b, off, len);
			}
		});
	}

	static DataOutputStream output(PibFile pibFile)
	{
		final RandomAccessFile raf = pibFile.getFile();
		return new DataOutputStream(new OutputStream()
		{
			public void write(int b) throws IOException
			{
				raf.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				raf.write(b, off, len);
			}
		});
	}

	/** **********************************************************************
	 * Nested records and arrays of records
	 ********************************************************************* */

	/**
	 * Fills record from the stream and returns it.
	 */
	static <T extends PibRecord> T readRecord(DataInputStream in, T record) throws Exception
	{
		record.readBlock(in);
		return record;
	}

	/**
	 * int32 count, then the elements. Never returns null; the array grows only as elements
	 * actually arrive.
	 */
	static <T extends PibRecord> T[] readRecords(DataInputStream in, Supplier<T> make,
			IntFunction<T[]> newArray) throws Exception
	{
		int count = Xdr.readInt(in);
		if (count < 0)
			throw new IOException("invalid array length " + count);
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < count; i++)
			list.add(readRecord(in, make.get()));
		return list.toArray(newArray.apply(0));
	}

	/**
	 * A null array is written as count 0; a null element makes the write fail.
	 */
	static boolean writeRecords(DataOutputStream out, PibRecord[] records)
	{
		int count = (records == null) ? 0 : records.length;
		if (!Xdr.writeInt(out, count))
			return false;
		for (int i = 0; i < count; i++)
		{
			if (records[i] == null || !records[i].writeBlock(out))
				return false;
		}
		return true;
	}

	/** **********************************************************************
	 * Compare and dump, field by field
	 ********************************************************************* */

	/**
	 * True when other is a record of the same class whose fields are all equal: strings and
	 * primitives by value, nested records and array elements by isEqual, arrays by position.
	 */
	public boolean isEqual(Object other)
	{
		if (other == null || other.getClass() != getClass())
			return false;
		for (Field f : fields())
		{
			if (!same(get(f, this), get(f, other)))
				return false;
		}
		return true;
	}

	/**
	 * Prints the fields that differ from those of other, a record of the same class. Nested
	 * records, and arrays of records of equal length, are compared element by element.
	 */
	public void compare(PrintWriter pw, Object other)
	{
		pw.println("Comparing block type: " + getClass().getSimpleName());
		if (other == null || other.getClass() != getClass())
		{
			pw.println("  Differs: <" + this + " >" + other);
			return;
		}
		for (Field f : fields())
		{
			Object a = get(f, this);
			Object b = get(f, other);
			if (same(a, b))
				continue;
			if (a instanceof PibRecord && b != null)
			{
				((PibRecord) a).compare(pw, b);
			}
			else if (a instanceof PibRecord[] && b != null && ((Object[]) a).length == ((Object[]) b).length)
			{
				for (int i = 0; i < ((Object[]) a).length; i++)
					((PibRecord[]) a)[i].compare(pw, ((Object[]) b)[i]);
			}
			else
			{
				pw.println("  " + f.getName() + " Differs:");
				pw.println("   <" + text(a));
				pw.println("   >" + text(b));
			}
		}
	}

	/**
	 * Prints every field for debugging. Returns false if anything fails; what was printed stays.
	 */
	public boolean dumpBlock(PrintWriter dumpFile)
	{
		try
		{
			dumpFile.println("Dumping Block: " + getClass().getSimpleName());
			for (Field f : fields())
			{
				Object v = get(f, this);
				if (v instanceof PibRecord)
				{
					((PibRecord) v).dumpBlock(dumpFile);
				}
				else if (v instanceof PibRecord[])
				{
					dumpFile.println("   " + f.getName() + "[]=");
					PibRecord[] arr = (PibRecord[]) v;
					for (int i = 0; i < arr.length; i++)
					{
						dumpFile.println("Element [" + i + " ]:");
						arr[i].dumpBlock(dumpFile);
					}
				}
				else
				{
					dumpFile.println("   " + f.getName() + "=" + text(v));
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * The instance fields of the record's class, the data that read and write carry.
	 */
	private List<Field> fields()
	{
		List<Field> list = new ArrayList<Field>();
		for (Field f : getClass().getDeclaredFields())
		{
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
				list.add(f);
		}
		return list;
	}

	private static Object get(Field f, Object record)
	{
		try
		{
			return f.get(record);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static boolean same(Object a, Object b)
	{
		if (a instanceof PibRecord)
			return ((PibRecord) a).isEqual(b);
		if (a instanceof Object[] && b instanceof Object[])
		{
			Object[] x = (Object[]) a;
			Object[] y = (Object[]) b;
			if (x.length != y.length)
				return false;
			for (int i = 0; i < x.length; i++)
			{
				if (!same(x[i], y[i]))
					return false;
			}
			return true;
		}
		return Objects.equals(a, b);
	}

	private static String text(Object v)
	{
		if (v instanceof String[])
			return Arrays.toString((String[]) v);
		if (v instanceof Object[])
			return "length " + ((Object[]) v).length;
		return String.valueOf(v);
	}
}
