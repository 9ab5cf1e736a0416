/*
 * Checks textual IPv4 and IPv6 addresses through one shared instance from getInstance. IPv4 needs
 * four dot-separated groups of one to three digits, each at most 255 and without a leading zero.
 * IPv6 splits on colons, allows at most one "::", accepts each group of up to four hex digits, and
 * accepts a dotted IPv4 tail in the last position.
 */
package net.ip;

import java.io.Serializable;
import org.apache.commons.validator.routines.RegexValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpAddressValidator implements Serializable {

	private static final IpAddressValidator INSTANCE = new IpAddressValidator();

	public static IpAddressValidator getInstance() {
		return INSTANCE;
	}

	private final RegexValidator ipv4Matcher = new RegexValidator("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

	public boolean isValidIpv4(String inet4Address) {
		// A null result means no match, since the anchors require exactly four digit groups and
		// nothing else.
		String[] groups = this.ipv4Matcher.match(inet4Address);
		if (groups == null) return false;

		for (String ipSegment : groups) {
			if (ipSegment == null || ipSegment.length() == 0) return false;

			int iIpSegment = 0;
			try {
				iIpSegment = Integer.parseInt(ipSegment);
			}
			catch (NumberFormatException e) { return false; }

			if (iIpSegment > 255) return false;
			// A leading zero is rejected, so "010" fails while "0" passes.
			if (ipSegment.length() > 1 && ipSegment.startsWith("0")) return false;
		}

		return true;
	}

	public boolean isValidIpv6(String inet6Address) {
		boolean containsCompressedZeroes = inet6Address.contains("::");
		if (containsCompressedZeroes && inet6Address.indexOf("::") != inet6Address.lastIndexOf("::")) {
			return false;
		}
		if ((inet6Address.startsWith(":") && !inet6Address.startsWith("::")) || (inet6Address.endsWith(":") && !inet6Address.endsWith("::"))) {
			return false;
		}
		String[] octets = inet6Address.split(":");
		if (containsCompressedZeroes) {
			List<String> octetList = new ArrayList<>(Arrays.asList(octets));
			// split drops trailing empty strings, so "1::" yields ["1"] and the added "" restores
			// the compressed slot. A leading "::" yields two leading empties, and removing one
			// turns "::1" into ["", "1"].
			if (inet6Address.endsWith("::")) {

				octetList.add("");
			}
			else if (inet6Address.startsWith("::") && !octetList.isEmpty()) {

				octetList.remove(0);
			}
			octets = octetList.toArray(new String[octetList.size()]);
		}
		if (octets.length > 8) {
			return false;
		}
		int validOctets = 0;
		int emptyOctets = 0;
		for (int index = 0; index < octets.length; ++index) {
			String octet = octets[index];
			if (octet.length() == 0) {
				++emptyOctets;
				if (emptyOctets > 1) {
					return false;
				}
			}
			else {
				emptyOctets = 0;
				if (index == octets.length - 1 && octet.contains(".")) {
					// an embedded IPv4 address counts as two groups
					if (!this.isValidIpv4(octet)) {
						return false;
					}
					++validOctets;
				}
				else {

					if (octet.length() > 4) {
						return false;
					}
					try {
						int octetInt = Integer.parseInt(octet, 16);
						if (octetInt < 0 || octetInt > 65535) {
							return false;
						}
					}
					catch (NumberFormatException ex) {
						return false;
					}
				}
			}
			// Empty groups are counted too, so a "::" slot counts as one group.
			++validOctets;
		}
		// "::1" gives 2 groups and passes only because it is compressed, while "1:2:3" gives 3
		// groups with no "::" and fails.
		return validOctets <= 8 && (validOctets >= 8 || containsCompressedZeroes);
	}
}
