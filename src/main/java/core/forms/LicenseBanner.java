/*
 * Builds the one-line licence notice shown across the top of the main window, filling a
 * caller-supplied bar and reporting which kind of notice it chose. The static create method picks
 * at most one message, in priority order: a price-increase notice on one fixed day, an expiry
 * warning for a paid non-trial licence near its end date, or a free-version notice. The bar is
 * cleared first, and a close button is always added last. The returned instance carries only the
 * chosen BannerType, so callers can tell whether anything besides the close button was added.
 */
package core.forms;

import common.base.date.DateUtils;
import common.base.dict.Dict;
import common.date.OptDate;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.model.License;

import java.awt.Color;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.swing.BorderFactory;

import util.AppStarter;
import util.Mail;

public class LicenseBanner {
	/**
	 * Clears and restyles the bar, adds the labels and links for the first branch that matches,
	 * and returns a banner whose type is None when no branch added content. The bar is left
	 * hidden, and showing it is up to the caller.
	 */
	@SuppressWarnings({"DuplicatedCode", "MagicNumber"})
	public static LicenseBanner create(ComponentBar switchPanel, Runnable onClose) {
		switchPanel.removeAll();
		switchPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		switchPanel.setVisible(false);
		switchPanel.setOpaque(true);
		switchPanel.setBackground(Color.WHITE);
		License license = AppCore.license();

		// Stays None when the expiry branch computes no message, or when no branch matches, for
		// example a trial licence in a paid build.
		BannerType type = BannerType.None;
		// уведомление о повышении цен
		if (OptDate.today().equalsTo(OptDate.date(30, 12, 2021)) && !license.isValidMac() && (!license.gotLicense() || !OptDate.of(license.validTill).isAfter(OptDate.date(1, 9, 2022)))) {
			// Free builds get the wording for buying a licence and licensed builds get the wording
			// for renewing, so the same sentence fits both.
			String verb = AppCore.isFree() ? "купить" : "продлить";
			switchPanel.addFixed(bannerLabel("С 1 января 2022 г.", Colors.RED, 14));
			switchPanel.addGap(5);
			switchPanel.addFixed(bannerLink("повышаются цены", "https://vendor.example/price/2022/", Colors.RED, 14));
			switchPanel.addGap(5);
			switchPanel.addFixed(bannerLabel("на лицензии Lite и Pro.", Colors.RED, 14));
			switchPanel.addGap(5);
			switchPanel.addFixed(bannerLabel("Сегодня последний день, когда можно " + verb + " лицензию по", Colors.RED, 14));
			switchPanel.addGap(5);
			switchPanel.addFixed(bannerLink("старой цене", "https://vendor.example/price/2021/", Colors.RED, 14));
			switchPanel.addGap(20);
			switchPanel.addFixed(mailToLink());
			type = BannerType.PriceInc;
		} else if (license.gotLicense() && !license.trial) {
			String s = "";
			LocalDate validTill = license.validTill;
			// Day count from today to the end date, negative once it has passed; an end date five
			// days ahead gives 5, and one three days back gives -3.
			int diffFrTod = (int) DateUtils.today().until(validTill, ChronoUnit.DAYS);
			// Only the 29 days after expiry (-29..-1) and the 15 days up to and including the end
			// date (0..14) produce a message; anything else leaves the text empty and no expiry
			// content is added.
			if (diffFrTod > -30 && diffFrTod < 0) {
				s = "<html>Срок действия лицензии закончился " + DateUtils.formatYYYY(validTill) + ". Для продления отправьте запрос на ";
			} else if (diffFrTod >= 0 && diffFrTod <= 14) {
				if (diffFrTod == 0) {
					s = Dict.$("today").toLowerCase();
				} else if (diffFrTod == 1) {
					s = Dict.$("tomorrow").toLowerCase();
				} else {
					// The day count shown is one less than the difference, so an end date five
					// days away reads as "in 4 days" followed by the formatted date.
					s = Dict.$("inDays") + " " + (diffFrTod - 1) + " " + Dict.$("days", diffFrTod - 1) + " (" + DateUtils.formatYYYY(validTill) + ")";
				}
				s = "<html>Срок действия лицензии заканчивается " + s + ". Для продления отправьте запрос на ";
			}
			// The empty string marks the cases where neither range matched, so nothing is added
			// and the type stays None.
			if (!s.isEmpty()) {
				type = BannerType.Expire;
				switchPanel.addFixed(bannerLabel(s, Colors.SOFT_BLACK, 12));
				switchPanel.addGap(4);
				switchPanel.addFixed(mailToLink());
			}
		} else if (AppCore.isFree()) {
			switchPanel.addFixed(bannerLabel("Вы используете бесплатную версию программы", Colors.RED, 14));
			switchPanel.addGap(3);
			switchPanel.addFixed(bannerLink("без техподдержки", "https://vendor.example/agent/doc/gp/#free", Colors.RED, 14));
			switchPanel.addGap(3);
			switchPanel.addFixed(bannerLabel("и", Colors.RED, 14));
			switchPanel.addGap(3);
			switchPanel.addFixed(bannerLink("без новых функций", "https://vendor.example/agent/doc/update/2.8/", Colors.RED, 14));
			switchPanel.addGap(30);
			switchPanel.addFixed(orderProLink());
			type = BannerType.Free;
		}
		// The glue goes in before the close button, so the button is always the last component,
		// after any message.
		switchPanel.addGlue();
		switchPanel.addFixed(closeBannerButton(onClose));
		return new LicenseBanner(type);
	}

	public final BannerType type;
	/**
	 * Icons are loaded relative to AbstractMainForm's resource folder and are shared by all
	 * banners through this static provider.
	 */
	private static Swing.IconProvider iconProvider = Swing.iconProvider(AbstractMainForm.class, "resources/icons/");

	private static MyFlatButton closeBannerButton(Runnable onClose) {
		return MyFlatButton.flatIconButton(iconProvider.icon("close-banner.png"), "", onClose);
	}

	private static MyLabel bannerLabel(String text, Color color, int fontSize) {
		return MyLabel.label(text).foreground(color).fontSize(fontSize);
	}

	private static MyLinkButton bannerLink(String text, String href, Color color, int fontSize) {
		// The URL is captured in the lambda, and the browser opens only when the link is clicked.
		return MyLinkButton.linkButton(text, () -> AppStarter.openInBrowser(href)).foreground(color).fontSize(fontSize);
	}

	private static MyLinkButton mailToLink() {
		return MyLinkButton.linkButton("support@vendor.example", () -> Mail.mail("support@vendor.example")).foreground(Colors.MILD_BLUE_DARKER).fontSize(12);
	}

	private static MyLinkButton orderProLink() {
		return MyLinkButton.linkButton("Заказать версию Pro", () -> AppStarter.openInBrowser("https://vendor.example/agent/doc/gp/#price")).foreground(Colors.MILD_BLUE_DARKER);
	}

	public LicenseBanner(BannerType type) {
		this.type = type;
	}

	public enum BannerType {
		None, Free, Expire, PriceInc
	}
}
