package dev.tc4.download;

import java.net.URI;
import java.util.List;
import java.util.stream.Stream;

/** A page where a player can fetch an item's file by hand, such as a mod's release page. */
public record ManualLink(String type, URI url) {
	/** Chinese pages (host ending in .cn) first when chinese, else last; the order is otherwise kept. */
	public static List<ManualLink> ordered(List<ManualLink> links, boolean chinese) {
		return Stream.concat(links.stream().filter(link -> cn(link) == chinese), links.stream().filter(link -> cn(link) != chinese)).toList();
	}
	private static boolean cn(ManualLink link) { String host = link.url().getHost(); return host != null && host.toLowerCase(java.util.Locale.ROOT).endsWith(".cn"); }
}
