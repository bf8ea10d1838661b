/*
 * Builds a file entry from one long-format directory listing line. The line is split on single
 * spaces and empty tokens are skipped, so runs of spaces act as one separator; the non-empty
 * tokens then fill mode, link count, owner, group, size, three time tokens and name, in that
 * order.
 */
package kz.prilano.vista.sftp;

public class SFTPNode {
	private int mode = 0;
	private int nLink = 0;
	private String owner = "";
	private String group = "";
	private int size = 0;
	private String time = "";
	private String name = "";
	
	public SFTPNode(String line) {
		String[] tokens = line.split(" ");
		int fieldIndex = 0;
		for (int i=0;i<tokens.length;i++) {
			if (tokens[i].length() > 0) {
				if (fieldIndex == 0) {
					StringBuilder sb = new StringBuilder();
					// The first character is skipped and each remaining one becomes one bit, '-'
					// giving 0 and anything else 1; "-rw-r--r--" gives 110100100, which is 420.
					for (int j=1;j<tokens[i].length();j++)
						if (tokens[i].charAt(j) == '-')
							sb.append("0");
						else
							sb.append("1");
					mode = Integer.parseInt(sb.toString(), 2);
					fieldIndex = fieldIndex + 1;
				}
				else
					if (fieldIndex == 1) {
						nLink = Integer.parseInt(tokens[i]);
						fieldIndex = fieldIndex + 1;
					}
					else
						if (fieldIndex == 2) {
							owner = tokens[i];
							fieldIndex = fieldIndex + 1;
						}
						else
							if (fieldIndex == 3) {
								group = tokens[i];
								fieldIndex = fieldIndex + 1;
							}
							else
								if (fieldIndex == 4) {
									size = Integer.parseInt(tokens[i]);
									fieldIndex = fieldIndex + 1;
								}
								else
									if (fieldIndex >= 5 && fieldIndex <= 7) {
										// Each time token is appended with a trailing space, so
										// time always ends in a space, e.g. "Jan 5 12:00 ".
										time = time + tokens[i] + " ";
										fieldIndex = fieldIndex + 1;
									}
									else
										if (fieldIndex == 8) {
											// Only the first name token is kept, minus its last
											// two characters; any tokens after it are ignored.
											name = tokens[i].substring(0, tokens[i].length()-2);
											fieldIndex = fieldIndex + 1;
										}
			}
		}
	}
	
	public int getMode() {
		return mode;
	}
	
	public int getnLink() {
		return nLink;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public String getGroup() {
		return group;
	}
	
	public int getSize() {
		return size;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getName() {
		return name;
	}
	
}
