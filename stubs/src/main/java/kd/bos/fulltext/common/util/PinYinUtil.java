// Stand-in for the host platform: pinyin of a text (full and initials, lower case, no tones) via pinyin4j.
package kd.bos.fulltext.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.*;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtil {
	public static String[] getMergePinyin(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder full = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		try {
			for (char c : text.toCharArray()) {
				String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (py != null && py.length > 0) {
					full.append(py[0]);
					initials.append(py[0].charAt(0));
				} else {
					full.append(Character.toLowerCase(c));
					initials.append(Character.toLowerCase(c));
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
		return new String[]{full.toString(), initials.toString()};
	}
}
