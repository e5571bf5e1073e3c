/*
 * Runs shell commands through su and reports success by exit code. canSu probes by running id
 * through su and, on the first probe that succeeds, stores the su path of the same index in the
 * static shell field used by every later runCommand; until then it is plain su.
 */
package com.cylavia.uninstall;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellInterface {

	private static final String[] SU_COMMANDS = { "su", "/system/xbin/su",
			"/system/bin/su" };
	private static final String[] TEST_COMMANDS = { "id", "/system/xbin/id",
			"/system/bin/id" };

	private static String shell = "su";

	public static boolean canSu() {
		int index = 0;
		// Every probe runs through su, since shell changes only on success; e.g. if only
		// /system/xbin/id succeeds, shell becomes /system/xbin/su.
		while (index < TEST_COMMANDS.length) {
			if (runCommand(TEST_COMMANDS[index])) {
				shell = SU_COMMANDS[index];
				return true;
			}
			++index;
		}
		return false;
	}

	/**
	 * Reads only bytes already buffered, a line at a time, without waiting for more output.
	 */
	private static String getStreamLines(InputStream is) {
		DataInputStream dis = new DataInputStream(is);
		StringBuilder sb = new StringBuilder();
		try {
			while (dis.available() > 0) {
				sb.append(dis.readLine()).append("\n");
			}
		} catch (IOException e) {
			Log.e("getStreamLines()", e.getMessage());
		}
		return sb.toString();
	}

	// runs the command in the current shell; true when it exits with code 0
	public static boolean runCommand(String cmd) {
		DataOutputStream dos = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(shell);
			dos = new DataOutputStream(process.getOutputStream());
			dos.writeBytes(cmd + "\n");
			dos.writeBytes("exit\n");
			dos.flush();
			int exitCode = process.waitFor();
			Log.d("command",
					"exit code: " + exitCode + ", stderr: "
							+ getStreamLines(process.getErrorStream())
							+ ", stdout: "
							+ getStreamLines(process.getInputStream()));
			if (exitCode != 0) {
				return false;
			}
			Log.d("*** DEBUG ***", "Root SUC ");
			return true;
		} catch (Exception e) {
			Log.d("*** DEBUG ***", "ROOT REE" + e.getMessage());
			return false;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
		}
	}
}
