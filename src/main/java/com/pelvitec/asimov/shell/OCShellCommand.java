package com.pelvitec.asimov.shell;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * To call shell command, need to provide command (e.g.: chmod) with arguments. In some cases,
 * require multiple command/arguments.
 *
 */
public class OCShellCommand implements Parcelable {
	public static final Parcelable.Creator<OCShellCommand> CREATOR = new OCShellCommandCreator();

	private ArrayList<String[]> commands = new ArrayList<String[]>();
	private ArrayList<String> comments = new ArrayList<String>();
	private boolean stopOnSuccess;

	public OCShellCommand() {
		stopOnSuccess = true;
	}

	public OCShellCommand(Parcel parcel) {
		readFromParcel(parcel);
	}

	private void readFromParcel(Parcel parcel) {
		stopOnSuccess = (parcel.readInt() != 0);

		commands = new ArrayList<String[]>();
		int size = parcel.readInt();
		for (int i = 0; i < size; i++) {
			commands.add(parcel.createStringArray());
		}

		comments = new ArrayList<String>();
		size = parcel.readInt();
		for (int i = 0; i < size; i++) {
			comments.add(parcel.readString());
		}
	}

	public final int getCommandCount() {
		return commands.size();
	}

	public final void addCommand(String[] cmd, String comment) {
		commands.add(cmd);
		comments.add(comment);
	}

	public final String[] getCommand(int idx) {
		return commands.get(idx);
	}

	public final String getComment(int idx) {
		return comments.get(idx);
	}

	public final boolean isStopOnSuccess() {
		return stopOnSuccess;
	}

	@Override
	public int describeContents() {
		return this.hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(stopOnSuccess ? 1 : 0);

		dest.writeInt(commands.size());
		Iterator<String[]> iter = commands.iterator();
		while (iter.hasNext()) {
			dest.writeStringArray(iter.next());
		}

		dest.writeInt(comments.size());
		Iterator<String> iter2 = comments.iterator();
		while (iter2.hasNext()) {
			dest.writeString(iter2.next());
		}
	}
}
