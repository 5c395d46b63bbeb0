/*
 * Opens a mail message either through java.awt.Desktop with a mailto URI, or by starting an
 * external sendto process. The sendto command line carries the attachment paths, the recipient and
 * the subject. Failures are logged, and the detailed overloads also report them to the user.
 */
package util;

import com.google.common.collect.Lists;

import common.base.util.StringUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Mail {
	private static final String EMPTY_EMAIL = "E-MAIL";

	public static void mail(String address) {
		// An empty address, or a platform without Desktop support, does nothing.
		if (address.isEmpty() || !Desktop.isDesktopSupported()) {
			return;
		}

		try {
			if (!address.startsWith("mailto:")) {
				address = "mailto:" + address;
			}
			Desktop.getDesktop().mail(new URI(address));
		} catch (IOException | URISyntaxException e) {
			Log.write(e);
		}
	}

	public static void mail(String address, String subject, String message, Logger log) {
		StringBuilder mailto = new StringBuilder();
		mailto.append("subject=").append(subject);
		// A raw & would start a new query parameter and cut the body short, so each one becomes
		// "and".
		mailto.append("&body=").append(message.replace("&", "and"));

		try {
			// This multi-argument URI constructor quotes characters that are illegal in a URI,
			// such as spaces.
			URI uriMailTo = new URI("mailto", address + "?" + mailto.toString(), null);

			Desktop.getDesktop().mail(uriMailTo);
		} catch (IOException e) {
			Log.handleException(log, e, "Ошибка при запуске почтовой программы.");
		} catch (URISyntaxException e) {
			Log.handleException(log, e, "Ошибка при создании письма.");
		}
	}

	public static void send(String subject, String address, File file) {
		send(subject, address, Collections.singletonList(file));
	}

	public static void send(String subject, String address, List<File> files) {
		try {
			List<String> commands = Lists.newArrayList();
			commands.add("sendto");
			if (!files.isEmpty()) {
				commands.add("-files");
				// All paths go into a single argument, each wrapped in double quotes and separated
				// by spaces.
				commands.add(files.stream().map(File::getAbsolutePath).map(f -> "\"" + f + "\"").collect(Collectors.joining(" ")));
			}
			commands.add("-to");
			// A blank address is replaced by the placeholder constant.
			commands.add(StringUtils.notEmpty(address) ? address.trim() : EMPTY_EMAIL);
			// Double quotes become two single quotes, so the subject cannot close the quoting
			// added below.
			String correctSubject = subject.replaceAll("\"", "''");
			if (StringUtils.notEmpty(correctSubject)) {
				commands.add("-subject");
				commands.add("\"" + correctSubject + "\"");
			}
			new ProcessBuilder(commands).start();
		} catch (IOException e) {
			Log.handleException(Logger.getLogger(Mail.class), e, "Произошла ошибка при формировании письма.");
		}
	}
}
