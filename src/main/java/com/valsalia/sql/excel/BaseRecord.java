/*
 * Declares the integer record-type codes that record classes compare against, plus a base type
 * that stores one such code per instance. Each constant's name spells its own hexadecimal value
 * and the trailing comment gives the decimal equivalent. The constants are static final
 * compile-time values, so they are inlined into every class that uses them, and a changed value
 * only takes effect after those classes are recompiled. The constructor is the only place the code
 * shown here sets recordType.
 */
package com.valsalia.sql.excel;

class BaseRecord
{
	/**
	 * Pairing rule for every constant below: the hex digits in the name equal the value. For
	 * example, RECORD_TYPE_0809 is 0x0809, which is 2057. Renaming a constant without changing its
	 * value, or the reverse, breaks that pairing.
	 */
	protected static final int RECORD_TYPE_0809 = 0x0809; // 2057;
	protected static final int RECORD_TYPE_0009 = 0x0009; // 9;

	protected static final int RECORD_TYPE_0209 = 0x0209; // 521;
	protected static final int RECORD_TYPE_0409 = 0x0409; // 1033;

	protected static final int RECORD_TYPE_000A = 0x000A; // 10
	protected static final int RECORD_TYPE_003C = 0x003C; // 60;

	protected static final int RECORD_TYPE_0208 = 0x0208; // 520;
	/**
	 * Written as 0x85 rather than 0x0085, but the value is the same, 133.
	 */
	protected static final int RECORD_TYPE_0085 = 0x85; // 133;

	protected static final int RECORD_TYPE_01AE = 0x01AE; // 430;
	protected static final int RECORD_TYPE_0017 = 0x0017; // 23;
	protected static final int RECORD_TYPE_0200 = 0x0200; // 512;
	protected static final int RECORD_TYPE_0201 = 0x0201; // 513;
	protected static final int RECORD_TYPE_00BE = 0x00BE; // 190;
	protected static final int RECORD_TYPE_001C = 0x001C; // 28;
	protected static final int RECORD_TYPE_027E = 0x027E; // 638;
	protected static final int RECORD_TYPE_00BD = 0x00BD; // 189;
	protected static final int RECORD_TYPE_020B = 0x020B; // 523;
	protected static final int RECORD_TYPE_00D7 = 0x00D7; // 215;
	protected static final int RECORD_TYPE_00FC = 0x00FC; // 252;
	protected static final int RECORD_TYPE_007D = 0x007D; // 125;
	protected static final int RECORD_TYPE_00FF = 0x00FF; // 255;
	protected static final int RECORD_TYPE_0204 = 0x0204; // 516;

	protected static final int RECORD_TYPE_00D6 = 0x00D6; // 214;
	protected static final int RECORD_TYPE_00FD = 0x00FD; // 253;
	protected static final int RECORD_TYPE_0203 = 0x0203; // 515;
	protected static final int RECORD_TYPE_0018 = 0x0018; // 24;
	protected static final int RECORD_TYPE_013D = 0x013D; // 317;
	protected static final int RECORD_TYPE_0221 = 0x0221; // 545;


	protected static final int RECORD_TYPE_0207 = 0x0207; // 519;


	protected static final int RECORD_TYPE_0006 = 0x0006; // 6;
	protected static final int RECORD_TYPE_04BC = 0x04BC; // 1212;
	protected static final int RECORD_TYPE_041E = 0x041E; // 1054;

	protected static final int RECORD_TYPE_00E0 = 0x00E0; // 224;
	protected static final int RECORD_TYPE_0205 = 0x0205; // 517;
	protected static final int RECORD_TYPE_00E1 = 0x00E1; // 225;

	protected static final int RECORD_TYPE_00C1 = 0x00C1; // 193;

	protected static final int RECORD_TYPE_00E2 = 0x00E2; // 226;

	protected static final int RECORD_TYPE_005F = 0x005F; // 95;
	protected static final int RECORD_TYPE_0059 = 0x0059; // 89;
	protected static final int RECORD_TYPE_005A = 0x005A; // 90;

	protected static final int RECORD_TYPE_0055 = 0x0055; // 85;
	protected static final int RECORD_TYPE_0225 = 0x0225; // 549;

	protected static final int RECORD_TYPE_0081 = 0x0081; // 129;
	protected static final int RECORD_TYPE_0042 = 0x0042; // 66;
	protected static final int RECORD_TYPE_0161 = 0x0161; // 353;
	protected static final int RECORD_TYPE_009C = 0x009C; // 156;

	protected static final int RECORD_TYPE_008C = 0x008C; // 140;

	protected static final int RECORD_TYPE_002A = 0x002A; // 42;
	protected static final int RECORD_TYPE_0014 = 0x0014; // 20;
	protected static final int RECORD_TYPE_0015 = 0x0015; // 21;
	protected static final int RECORD_TYPE_0083 = 0x0083; // 131;
	protected static final int RECORD_TYPE_0084 = 0x0084; // 132;
	protected static final int RECORD_TYPE_00A1 = 0x00A1; // 161;

	protected static final int RECORD_TYPE_002B = 0x002B; // 43;

	protected static final int RECORD_TYPE_0082 = 0x0082; // 130;
	protected static final int RECORD_TYPE_0080 = 0x0080; // 128;

	protected static final int RECORD_TYPE_0019 = 0x0019; // 25;

	protected static final int RECORD_TYPE_01AF = 0x01AF; // 431;

	protected static final int RECORD_TYPE_01BC = 0x01BC; // 444;

	protected static final int RECORD_TYPE_0013 = 0x0013; // 19;

	protected static final int RECORD_TYPE_01B7 = 0x01B7; // 439;

	protected static final int RECORD_TYPE_003D = 0x003D; // 61;
	protected static final int RECORD_TYPE_023E = 0x023E; // 574;

	protected static final int RECORD_TYPE_0040 = 0x0040; // 64;
	protected static final int RECORD_TYPE_008D = 0x008D; // 141;
	protected static final int RECORD_TYPE_000E = 0x000E; // 14;
	protected static final int RECORD_TYPE_00DA = 0x00DA; // 218;
	protected static final int RECORD_TYPE_0031 = 0x0031; // 49;
	protected static final int RECORD_TYPE_000D = 0x000D; // 13;
	protected static final int RECORD_TYPE_000C = 0x000C; // 12;
	protected static final int RECORD_TYPE_000F = 0x000F; // 15;
	protected static final int RECORD_TYPE_0060 = 0x0060; // 96;
	protected static final int RECORD_TYPE_00D3 = 0x00D3; // 211;

	protected static final int RECORD_TYPE_0010 = 0x0010; // 16;
	protected static final int RECORD_TYPE_00E5 = 0x00E5; // 229;
	protected static final int RECORD_TYPE_0011 = 0x0011; // 17;
	protected static final int RECORD_TYPE_0293 = 0x0293; // 659;
	protected static final int RECORD_TYPE_0160 = 0x0160; // 352;
	protected static final int RECORD_TYPE_001A = 0x001A; // 26;

	protected static final int RECORD_TYPE_001B = 0x001B; // 27;
	protected static final int RECORD_TYPE_001D = 0x001D; // 29;
	/**
	 * Holds 440, the same value that the field-setting CommentRecord constructor passes as a
	 * literal to its superclass.
	 */
	protected static final int RECORD_TYPE_01B8 = 0x01B8; // 440;
	protected static final int RECORD_TYPE_00EC = 0x00EC; // 236;
	protected static final int RECORD_TYPE_00EB = 0x00EB; // 235;
	protected static final int RECORD_TYPE_0026 = 0x0026; // 38;
	protected static final int RECORD_TYPE_0027 = 0x0027; // 39;
	protected static final int RECORD_TYPE_0028 = 0x0028; // 40;
	protected static final int RECORD_TYPE_0029 = 0x0029; // 41;
	protected static final int RECORD_TYPE_0023 = 0x0023; // 35;
	protected static final int RECORD_TYPE_0092 = 0x0092; // 146;
	protected static final int RECORD_TYPE_00A0 = 0x00A0; // 160;

	protected static final int RECORD_TYPE_0041 = 0x0041; // 65;

	protected static final int RECORD_TYPE_00EF = 0x00EF; // 239;
	protected static final int RECORD_TYPE_0090 = 0x0090; // 144;

	protected static final int RECORD_TYPE_01BE = 0x01BE; // 446;
	protected static final int RECORD_TYPE_01B2 = 0x01B2; // 434;

	protected static final int RECORD_TYPE_0056 = 0x0056; // 86;
	protected static final int RECORD_TYPE_0020 = 0x0020; // 32;
	protected static final int RECORD_TYPE_0022 = 0x0022; // 34;
	protected static final int RECORD_TYPE_0024 = 0x0024; // 36;
	protected static final int RECORD_TYPE_0051 = 0x0051; // 81;
	protected static final int RECORD_TYPE_0236 = 0x0236; // 566;

	protected static final int RECORD_TYPE_0037 = 0x0037; // 55;
	protected static final int RECORD_TYPE_0044 = 0x0044; // 68;
	protected static final int RECORD_TYPE_0045 = 0x0045; // 69;

	protected static final int RECORD_TYPE_0012 = 0x0012; // 18;
	protected static final int RECORD_TYPE_00DD = 0x00DD; // 221;

	protected static final int RECORD_TYPE_0063 = 0x0063; // 99;

	protected static final int RECORD_TYPE_0867 = 0x0867; // 2151;
	protected static final int RECORD_TYPE_0868 = 0x0868; // 2152;

	protected static final int RECORD_TYPE_002F = 0x002F; // 47;
	protected static final int RECORD_TYPE_005B = 0x005B; // 91;
	protected static final int RECORD_TYPE_005C = 0x005C; // 92;
	protected static final int RECORD_TYPE_0086 = 0x0086; // 134;

	protected static final int RECORD_TYPE_005E = 0x005E; // 94;
	protected static final int RECORD_TYPE_008E = 0x008E; // 142;
	protected static final int RECORD_TYPE_008F = 0x008F; // 143;
	protected static final int RECORD_TYPE_0862 = 0x0862; // 2146;
	protected static final int RECORD_TYPE_0099 = 0x0099; // 153;
	protected static final int RECORD_TYPE_00AB = 0x00AB; // 171;
	protected static final int RECORD_TYPE_00E9 = 0x00E9; // 233;

	protected static final int RECORD_TYPE_015F = 0x015F; // 351;

	protected static final int RECORD_TYPE_01B0 = 0x01B0; // 432;

	/**
	 * Holds the same value as RECORD_TYPE_04BC (1212). A switch cannot use both as case labels,
	 * and any equality test treats the two as one code.
	 */
	protected static final int RECORD_TYPE_04BC_2 = 0x04BC; // 1212;

	protected static final int RECORD_TYPE_0800 = 0x0800; // 2048;
	protected static final int RECORD_TYPE_1026 = 0x1026; // 4134;
	protected static final int RECORD_TYPE_104E = 0x104E; // 4174;
	protected static final int RECORD_TYPE_1060 = 0x1060; // 4192;
	protected static final int RECORD_TYPE_1050 = 0x1050; // 4176;

	protected static final int RECORD_TYPE_01BA = 0x01BA; // 442;

	/**
	 * The trailing comment repeats the hex form; in decimal the value is 77.
	 */
	protected static final int RECORD_TYPE_004D = 0x004D; // 0x4D

	protected static final int RECORD_TYPE_005D = 0x005D; // 93;

	protected static final int RECORD_TYPE_01B6 = 0x01B6; // 438;


	/**
	 * 0xFFFF is 65535, the largest value an unsigned 2-byte field can carry. It is the only
	 * constant here without a decimal comment.
	 */
	protected static final int RECORD_TYPE_FFFF = 0xFFFF;


	protected static final int RECORD_TYPE_01C0 = 0x01C0; // 448;
	protected static final int RECORD_TYPE_01C1 = 0x01C1; // 449;

	/**
	 * Per-instance code, declared among the static constants. Declaration order does not matter
	 * for static finals. Because it is protected and not final, subclasses in the package can
	 * reassign it after construction.
	 */
	protected int recordType;

	/**
	 * These two are declared after the instance field. They are still ordinary compile-time
	 * constants, usable like the others.
	 */
	protected static final int RECORD_TYPE_00BF = 0x00BF; // 191;
	protected static final int RECORD_TYPE_00C0 = 0x00C0; // 192;


	/**
	 * Stores whatever int it is given. Nothing checks the value against the constants above, so an
	 * unknown code is accepted as is.
	 */
	protected BaseRecord(final int recordType)
	{
		this.recordType = recordType;
	}
}
