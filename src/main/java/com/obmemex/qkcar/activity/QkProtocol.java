/*
 * Decodes status frames from the vehicle, given as a hex string, and builds the byte frames sent
 * back to it. setProtocoldata splits one frame into named two-character hex fields held in a map,
 * and the ret methods turn one field into bytes with hexStr2Bytes and then into an int with
 * bytesToInt or byteToInt. Outgoing frames from sendControlCommand, checkPassword, modifyPassword
 * and exitConnect all start with 0x55, then a command byte, and end with an XOR of every earlier
 * byte. setProtocoldata must run before any ret method, since the map stays null until then.
 */
package com.obmemex.qkcar.activity;

import java.util.HashMap;

public class QkProtocol {
	private static final String TAG = QkProtocol.class.getSimpleName();

	/**
	 * Maps a field name to its hex substring from the last frame; the whole map is replaced on
	 * each setProtocoldata call.
	 */
	private HashMap<String, String> protocoldata;

	// 将接收到的数据按字段存入表中
	public void setProtocoldata(String data) {
		// A fresh map each call, so no field survives from an earlier frame; with null data it
		// stays empty and every ret method returns 0. Non-null data needs at least 56 characters,
		// or substring throws StringIndexOutOfBoundsException.
		protocoldata = new HashMap<String, String>();
		if (null != data) {
			protocoldata.put("Preamble0", data.substring(0, 2));
			protocoldata.put("Preamble1", data.substring(2, 4));
			protocoldata.put("DATMileage", data.substring(4, 12));
			protocoldata.put("DATSpeed", data.substring(12, 16));
			protocoldata.put("DATStat", data.substring(16, 18));
			protocoldata.put("DATProtCause", data.substring(18, 20));
			protocoldata.put("DATBatV", data.substring(20, 24));
			protocoldata.put("DATBatVStat", data.substring(24, 26));
			protocoldata.put("DATMode", data.substring(26, 28));
			protocoldata.put("DATLMotorT", data.substring(28, 30));
			protocoldata.put("DATRMotorT", data.substring(30, 32));
			protocoldata.put("DATMotorDrvT", data.substring(32, 34));
			protocoldata.put("DATProductType", data.substring(34, 36));
			protocoldata.put("DATRev0", data.substring(36, 38));
			protocoldata.put("DATRev1", data.substring(38, 40));
			protocoldata.put("DATRev2", data.substring(40, 42));
			protocoldata.put("DATRev3", data.substring(42, 44));
			protocoldata.put("FlagF0", data.substring(44, 45));
			protocoldata.put("FlagF1", data.substring(46, 48));
			protocoldata.put("FlagRev0", data.substring(48, 50));
			protocoldata.put("FlagRev1", data.substring(50, 52));
			protocoldata.put("CRC", data.substring(52, 56));
		}
	}

	public static int byteToInt(byte b) {
		// Masks to the unsigned value, so (byte)0xF0, which is -16, gives 240.
		return b & 0xFF;
	}

	// 转换一个字符为字节型
	public static byte charToByte(char c) {

		// Position of c among the uppercase hex digits; lowercase or any other char gives -1, cast
		// to byte.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	// 将两个字符转换为一个字节
	private static byte uniteBytes(String src0, String src1) {
		// Each argument is one hex digit, so the decoded value is 0 to 15 and fits a byte. For "A"
		// and "5": 0x0A shifted left 4 is 0xA0, and OR 0x05 gives 0xA5.
		byte b0 = Byte.decode("0x" + src0);
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + src1);
		return (byte) (b0 | b1);
	}

	// 将16进制字符串里有的数字字符串转化成byte数组
	public static byte[] hexStr2Bytes(String src) {
		// Two hex digits make one byte; a trailing odd digit is dropped.
		int l = src.length() / 2;
		System.out.println(l);
		byte[] ret = new byte[l];
		for (int i = 0; i < l; i++) {
			int m = 2 * i, n = m + 1;
			ret[i] = uniteBytes(src.substring(i * 2, m + 1),
					src.substring(m + 1, n + 1));
		}

		return ret;
	}

	// byte数组转化成int整型
	public static int bytesToInt(byte[] bytes) {
		// Little-endian: bytes[0] is the lowest byte and bytes[3] the highest, and each is masked
		// so sign extension does not spill into higher bits. Needs at least four bytes.
		int number = bytes[0] & 0xff;
		number |= ((bytes[1] << 8) & 0xff00);
		number |= ((bytes[2] << 16) & 0xff0000);
		number |= ((bytes[3] << 24) & 0xff000000);
		return number;
	}

	// 将字节数组转换为长整型数据
	public static long BinToLong(byte[] from, int offset, int len) {
		long to = 0L;
		int i_move = len - 1;
		// Big-endian: reads len bytes from offset, shifting earlier bytes up, so {0x01, 0x02}
		// gives 258.
		for (int i_from = offset; i_move >= 0; i_from++) {
			to = to << 8 | from[i_from] & 0xff;
			i_move--;
		}
		return to;
	}

	// 将整型数据转换为字节数组
	public static byte[] IntToBin(int from, int len) {
		byte[] to = new byte[len];

		int i_move = len - 1;
		for (int i_to = 0; i_move >= 0; i_to++) {
			// Writes the low len bytes of from, most significant first; IntToBin(0x1234, 2) gives
			// {0x12, 0x34}, and len 1 keeps only the low byte.
			to[i_to] = (byte) (from >> i_move * 8);
			i_move--;
		}
		return to;
	}

	/*****
	 * 行驶数据解析
	 */

	// 解析里程数据
	public int retMile() {
		int i;
		if (protocoldata.get("DATMileage") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATMileage"));
			// The field is written most significant byte first, so it is reversed for the
			// little-endian bytesToInt: "00000102" gives c = {02, 01, 00, 00} and the result 258.
			byte[] c = { b[3], b[2], b[1], b[0] };
			i = bytesToInt(c);
		}
		return i;
	}

	// 解析速度数据
	public int retSpeed() {

		int i;
		if (protocoldata.get("DATSpeed") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATSpeed"));
			// Same reversal for two bytes with zero upper bytes, so "0102" gives 258 and the
			// result stays within 0 to 65535.
			byte[] c = { b[1], b[0], 0, 0 };
			i = bytesToInt(c);
		}
		return i;
	}

	public int retBatV() {
		int i;
		if (protocoldata.get("DATBatV") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATBatV"));
			byte[] c = { b[1], b[0], 0, 0 };
			i = bytesToInt(c);
		}
		return i;

	}

	public int retStat() {
		int i;
		if (protocoldata.get("DATStat") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATStat"));
			// One-byte fields are read unsigned, giving 0 to 255.
			i = byteToInt(b[0]);
		}
		return i;
	}

	public int retProtCause() {
		int i;
		if (protocoldata.get("DATProtCause") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATProtCause"));
			i = byteToInt(b[0]);
		}
		return i;
	}

	public int retProductType() {
		int i;
		if (protocoldata.get("DATProductType") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATProductType"));
			i = byteToInt(b[0]);
		}
		return i;
	}

	public int retBatVStat() {
		int i;
		if (protocoldata.get("DATBatVStat") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATBatVStat"));
			i = byteToInt(b[0]);
		}
		return i;
	}

	public int retMode() {
		int i;
		if (protocoldata.get("DATMode") == null)
			i = 0;
		else {
			byte[] b = hexStr2Bytes(protocoldata.get("DATMode"));
			i = byteToInt(b[0]);
		}
		return i;
	}

	// 发送控制指令到车体
	public byte[] sendControlCommand(int key) {
		byte[] preamble = hexStr2Bytes("55");
		byte[] ctr = hexStr2Bytes("80");
		byte[] command = IntToBin(key, 1);
		byte[] Chk = hexStr2Bytes("00");
		// XOR checksum of the three bytes; for key 1 it is 0x55 ^ 0x80 ^ 0x01 = 0xD4.
		Chk[0] ^= preamble[0];
		Chk[0] ^= ctr[0];
		Chk[0] ^= command[0];
		byte[] ret = { preamble[0], ctr[0], command[0], Chk[0] };

		return ret;

	}

	// 验证密码
	public byte[] checkPassword(String strPw) {
		byte[] btPw = new byte[9];
		byte[] preamble = hexStr2Bytes("55");
		byte[] ctr = hexStr2Bytes("70");
		btPw[0] = preamble[0];
		btPw[1] = ctr[0];
		// Each char minus '0' is stored as one byte, so "123456" fills bytes 2 to 7 with 1 to 6. A
		// shorter string leaves zeros there, and one over seven characters throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < strPw.length(); i++) {
			int iPw = strPw.charAt(i) - 0x30;
			btPw[i + 2] = IntToBin(iPw, 1)[0];
		}
		byte[] Chk = hexStr2Bytes("00");
		// Byte 8 is the XOR of bytes 0 to 7; it is written after the digits so it covers them.
		btPw[8] = Chk[0];
		btPw[8] ^= btPw[0];
		btPw[8] ^= btPw[1];
		btPw[8] ^= btPw[2];
		btPw[8] ^= btPw[3];
		btPw[8] ^= btPw[4];
		btPw[8] ^= btPw[5];
		btPw[8] ^= btPw[6];
		btPw[8] ^= btPw[7];

		return btPw;
	}

	public byte[] modifyPassword(String strPw) {
		byte[] btPw = new byte[9];
		byte[] preamble = hexStr2Bytes("55");
		// Same layout and checksum as checkPassword, but with command byte 0x60.
		byte[] ctr = hexStr2Bytes("60");
		btPw[0] = preamble[0];
		btPw[1] = ctr[0];
		for (int i = 0; i < strPw.length(); i++) {
			int iPw = strPw.charAt(i) - 0x30;
			btPw[i + 2] = IntToBin(iPw, 1)[0];
		}
		byte[] Chk = hexStr2Bytes("00");
		btPw[8] = Chk[0];
		btPw[8] ^= btPw[0];
		btPw[8] ^= btPw[1];
		btPw[8] ^= btPw[2];
		btPw[8] ^= btPw[3];
		btPw[8] ^= btPw[4];
		btPw[8] ^= btPw[5];
		btPw[8] ^= btPw[6];
		btPw[8] ^= btPw[7];

		return btPw;
	}

	public byte[] exitConnect() {
		byte[] btPw = new byte[3];
		byte[] preamble = hexStr2Bytes("55");
		byte[] ctr = hexStr2Bytes("50");
		btPw[0] = preamble[0];
		btPw[1] = ctr[0];

		byte[] Chk = hexStr2Bytes("00");
		// The checksum here is 0x55 ^ 0x50 = 0x05, so this frame is always 55 50 05.
		btPw[2] = Chk[0];
		btPw[2] ^= btPw[0];
		btPw[2] ^= btPw[1];

		return btPw;
	}
}
