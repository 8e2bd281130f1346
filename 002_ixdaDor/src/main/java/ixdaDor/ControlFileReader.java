package ixdaDor;

import java.io.RandomAccessFile;

public class ControlFileReader
{
	RandomAccessFile file;
	public ControlFileReader(String filename)
	{	try {
			// A file that cannot be opened ends the program with status -1.
			file = new RandomAccessFile(filename, "r");
		}
		catch (Exception e) {
			System.out.println("Could not open file " + filename + " because:");
			System.out.println(e.getMessage());
			System.exit(-1);
		}
	}

	public String getNextCommand()
	{
		try {
			// Returns null at end of file, which stops the caller's loop; the file is closed there.
			String line = file.readLine();
			if (line == null)
				file.close();
			return line;
		}
		catch (Exception e) {
			System.out.println("Could not read file because:");
			System.out.println(e.getMessage());
			System.exit(-1);
			return null;
		}
	}
}
