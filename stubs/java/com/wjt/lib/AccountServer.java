// Stand-in for the calling app vendor's account server (not served here): a small in-memory
// replacement that answers NetTools.requestAction for exactly the actions the app and the vendor
// SDK stand-ins send. It keeps accounts (uid/kcid, phone, password), balances, call time, call packages, check-ins,
// draws, bets, invites, gifts and records, and computes every answer from that state. No network.
// Every answer carries an int "result" (0 = ok) and a String "reason".
package com.wjt.lib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class AccountServer {

	/** Result codes the callers check. */
	public static final int OK = 0;
	public static final int BAD_PARAMS = 1;
	public static final int UNKNOWN_ACTION = 2;
	public static final int WRONG_CODE = 5;
	public static final int PHONE_TAKEN = 6;
	public static final int BAD_SESSION = 7;
	public static final int NO_DRAWS = 21;
	public static final int ALREADY_CHECKED = 31;
	public static final int NO_BALANCE = 43;
	public static final int ALREADY_AWARDED = 53;
	public static final int CALL_NO_BALANCE = -1;
	public static final int WRONG_ACCOUNT = -2;
	public static final int CALL_BAD_NUMBER = -3;

	static final int REGISTER_GIFT_MINUTES = 10;
	static final int INVITE_REWARD_MINUTES = 5;
	static final int COMMENT_GIFT_MINUTES = 3;
	static final int CHECKIN_AWARD_MINUTES = 2;
	static final int CHECKIN_VIP_DAYS = 7;
	static final int DRAW_PRICE_FEN = 50;
	static final int DISPLAY_PRICE_FEN = 800;
	/** While the account's VIP validity is set. */
	static final int DISPLAY_VIP_PRICE_FEN = 600;
	static final int DISPLAY_DAYS = 30;
	static final int BET_STAKE_MINUTES = 2;
	static final int BET_TABLE_SIZE = 5;
	static final int BET_TABLES = 9;
	static final int BET_PRIZE_MINUTES = BET_STAKE_MINUTES * BET_TABLE_SIZE;
	static final int BEAT_SECONDS = 5;
	static final int PAGE_SIZE = 10;
	static final int GOODS_SEQ = 1;

	/** The nine cells of the draw grid: name, minutes won, stock (-1 = unlimited), weight. */
	static final String[] PRIZE_NAMES = { "100分钟通话", "谢谢参与", "10分钟通话", "1分钟通话", "50分钟通话",
			"谢谢参与", "5分钟通话", "2分钟通话", "20分钟通话" };
	static final int[] PRIZE_MINUTES = { 100, 0, 10, 1, 50, 0, 5, 2, 20 };
	static final int[] PRIZE_STOCK = { 1, -1, 20, -1, 3, -1, 50, -1, 10 };
	static final int[] PRIZE_WEIGHT = { 1, 30, 5, 25, 2, 30, 10, 20, 3 };

	/** Shop goods: name, price in fen; what each one gives is applied in shopBuy. */
	static final String[] SHOP_NAMES = { "VIP会员7天", "来电显示30天", "10次抽奖机会" };
	static final int[] SHOP_PRICE_FEN = { 300, 500, 400 };

	static final class Record {
		final String time, type, toPkg;
		final int minutes;

		Record(String time, String type, int minutes, String toPkg) {
			this.time = time;
			this.type = type;
			this.minutes = minutes;
			this.toPkg = toPkg;
		}
	}

	static final class Account {
		final String uid;
		String phone, pwd;
		long balanceFen;
		int callTime;
		String validDate;
		String vipValid = "";
		String displayValid = "";
		boolean autoDisplay;
		String remindDisplay = "y";
		String lastCheck;
		int continueDay, totalDay, totalAward, totalVip;
		int drawsLeft;
		final List<String[]> drawLog = new ArrayList<String[]>();
		String lastPrize;
		final List<Record> gifts = new ArrayList<Record>();
		final List<Record> rebunds = new ArrayList<Record>();
		final List<String[]> shopRecords = new ArrayList<String[]>();
		int inviteCount, inviteAmount;
		Integer lastRank;
		boolean commentAwarded;
		String lastShareDay;
		long sid;
		int table;
		String betDay;
		int todayBets, todayWins, totalBets, totalWins, betPrize;
		JSONObject pendingRound;
		boolean oldPhoneChecked;
		String newPhone;
		/** call packages: title, minutes */
		final List<String[]> packages = new ArrayList<String[]>();

		Account(String uid) {
			this.uid = uid;
		}
	}

	private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private static final Map<String, String> smsCodes = new HashMap<String, String>();
	/** invited phone -> uids of the accounts that invited it */
	private static final Map<String, Set<String>> invitedBy = new HashMap<String, Set<String>>();
	private static final Map<Integer, List<String>> tables = new HashMap<Integer, List<String>>();
	private static final List<String> hitList = new ArrayList<String>();
	private static final List<String[]> betWinners = new ArrayList<String[]>();
	private static int[] prizeStock;
	private static int[] shopStock;
	private static int nextUid;
	private static long nextSid;
	private static int successRounds;
	private static String drawStart, drawEnd;
	private static String releaseVersion;
	private static final Random random = new Random();

	static {
		reset();
	}

	private AccountServer() {
	}

	/** Tests: forget every account, code, table and record. */
	public static synchronized void reset() {
		accounts.clear();
		smsCodes.clear();
		invitedBy.clear();
		tables.clear();
		hitList.clear();
		betWinners.clear();
		prizeStock = PRIZE_STOCK.clone();
		shopStock = new int[] { 100, 100, 100 };
		nextUid = 80000001;
		nextSid = 1000000001L;
		successRounds = 0;
		drawStart = day(0);
		drawEnd = day(30);
		releaseVersion = null;
	}

	/** Tests: the SMS code the server last issued for this phone number, or null. */
	public static synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** Tests: adds basic balance (in fen) to an account, as a recharge would. */
	public static synchronized void addBalance(String uid, long fen) {
		accounts.get(uid).balanceFen += fen;
	}

	/** Tests: adds a gift record (and its minutes) to an account, as an award would. */
	public static synchronized void addGift(String uid, String type, int minutes) {
		accounts.get(uid).callTime += minutes;
		accounts.get(uid).gifts.add(new Record(now(), type, minutes, "基本账户"));
	}

	/** Tests: gives an account a call package, e.g. title "包月" with its monthly minutes. */
	public static synchronized void addPackage(String uid, String title, int minutes) {
		accounts.get(uid).packages.add(new String[] { title, String.valueOf(minutes) });
	}

	/**
	 * Answers one request. sessionUid/sessionPwd are the account NetTools holds (setAccount); an
	 * action that carries its own uid/pwd parameters is checked against those instead.
	 */
	static synchronized JSONObject request(String action, String sessionUid, String sessionPwd,
			Map<String, String> p, String clientVersion) {
		try {
			if ("smsVerify".equals(action)) return smsVerify(p);
			if ("smsreg".equals(action)) return smsreg(p);
			if ("findPwd".equals(action)) return findPwd(p);
			if ("upgrade".equals(action)) return upgrade(clientVersion);
			if ("getGoods".equals(action)) return getGoods(p);
			if ("getLuckDrawRule".equals(action)) return drawRule();
			if ("betPrizeList".equals(action)) return betPrizeList();
			if ("getSortList".equals(action)) return sortList();
			if ("initLuckDrawExPage".equals(action))
				return ok().put("content", yuan(DRAW_PRICE_FEN) + "元/次");

			String uid = p.containsKey("uid") ? p.get("uid") : sessionUid;
			String pwd = p.containsKey("pwd") ? p.get("pwd") : sessionPwd;
			Account a = auth(uid, pwd);
			if (a == null) {
				return fail(WRONG_ACCOUNT, "帐号或密码错误");
			}
			if ("login".equals(action)) return ok().put("kcid", a.uid).put("mobile", a.phone).put("first", "0");
			if ("changePwd".equals(action)) return changePwd(a, p);
			if ("search_account".equals(action)) return searchAccount(a);
			if ("call".equals(action)) return call(a, p);
			if ("searchDisplayValidDate".equals(action)) return displayDate(a, p);
			if ("manualDisplayPay".equals(action)) return manualDisplayPay(a);
			if ("autoDisplayPay".equals(action)) return autoDisplayPay(a, p);
			if ("goodComment".equals(action)) return goodComment(a);
			if ("isShowComment".equals(action)) return ok().put("show", a.commentAwarded ? "n" : "y");
			if ("search_gift_rec".equals(action)) return records(a.gifts, p, false);
			if ("search_rebund_rec".equals(action)) return records(a.rebunds, p, true);
			if ("Invite_Notice".equals(action)) return inviteNotice(a, p);
			if ("getTop".equals(action)) return getTop(a);
			if ("QueryCheck_In".equals(action)) return queryCheckIn(a);
			if ("Check_In".equals(action)) return checkIn(a);
			if ("initLuckDrawPage".equals(action)) return drawPage(a);
			if ("doLuckDraw".equals(action)) return doLuckDraw(a);
			if ("ex4LuckDraw".equals(action)) return exchangeDraws(a, p);
			if ("getLuckDrawLog".equals(action)) return drawLog(a);
			if ("enterRoom".equals(action)) return enterRoom(a, p);
			if ("roundTable".equals(action)) return roundTable(a, p);
			if ("quitBet".equals(action)) return quitBet(a);
			if ("getShareContent".equals(action)) return shareContent(a, p);
			if ("shareStatus".equals(action)) return shareStatus(a, p);
			if ("rebindOldCode".equals(action)) return rebindOldCode(a);
			if ("rebindCheckOld".equals(action)) return rebindCheckOld(a, p);
			if ("rebindNewCode".equals(action)) return rebindNewCode(a, p);
			if ("rebindBind".equals(action)) return rebindBind(a, p);
			if ("getShopGoods".equals(action)) return shopGoods();
			if ("shopBuy".equals(action)) return shopBuy(a, p);
			if ("getShopBuyRecord".equals(action)) return shopRecords(a);
			return fail(UNKNOWN_ACTION, "不支持的请求");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- registration and account ----

	private static JSONObject smsVerify(Map<String, String> p) throws JSONException {
		String phone = p.get("phone");
		if (!isMobile(phone)) return fail(BAD_PARAMS, "手机号码格式不正确");
		issueCode(phone);
		return ok().put("reason", "验证码已发送");
	}

	/** Sets a new password for the account of a phone after the SMS code sent to it (smsVerify). */
	private static JSONObject findPwd(Map<String, String> p) throws JSONException {
		String phone = p.get("phone");
		String pwd = p.get("pwd");
		String vcode = p.get("vcode");
		if (!isMobile(phone) || pwd == null || pwd.length() == 0) return fail(BAD_PARAMS, "信息不完整");
		if (vcode == null || !vcode.equals(smsCodes.get(phone))) return fail(WRONG_CODE, "验证码错误，请重新获取");
		Account a = byPhone(phone);
		if (a == null) return fail(WRONG_ACCOUNT, "该手机号尚未注册");
		smsCodes.remove(phone);
		a.pwd = pwd;
		return ok().put("reason", "密码已重新设置");
	}

	/** The signed-in account (checked with its old password) gets the password newPwd. */
	private static JSONObject changePwd(Account a, Map<String, String> p) throws JSONException {
		String newPwd = p.get("newPwd");
		if (newPwd == null || newPwd.length() == 0) return fail(BAD_PARAMS, "请输入新密码");
		a.pwd = newPwd;
		return ok().put("reason", "密码修改成功");
	}

	private static JSONObject smsreg(Map<String, String> p) throws JSONException {
		String phone = p.get("phone");
		String pwd = p.get("pwd");
		String vcode = p.get("vcode");
		if (!isMobile(phone) || pwd == null || pwd.length() == 0) return fail(BAD_PARAMS, "注册信息不完整");
		if (vcode == null || !vcode.equals(smsCodes.get(phone))) return fail(WRONG_CODE, "验证码错误，请重新获取");
		smsCodes.remove(phone);
		Account old = byPhone(phone);
		if (old != null) {
			return ok().put("uid", old.uid).put("first", "0").put("pwd", "").put("msg", "该手机号已注册");
		}
		Account a = new Account(String.valueOf(nextUid++));
		a.phone = phone;
		a.pwd = pwd;
		a.validDate = day(365);
		a.callTime = REGISTER_GIFT_MINUTES;
		a.gifts.add(new Record(now(), "注册赠送", REGISTER_GIFT_MINUTES, "基本账户"));
		accounts.put(a.uid, a);
		Set<String> inviters = invitedBy.remove(phone);
		if (inviters != null) {
			for (String inviterUid : inviters) {
				Account inviter = accounts.get(inviterUid);
				if (inviter == null) continue;
				inviter.inviteCount++;
				inviter.inviteAmount += INVITE_REWARD_MINUTES;
				inviter.callTime += INVITE_REWARD_MINUTES;
				inviter.rebunds.add(new Record(now(), "邀请返还", INVITE_REWARD_MINUTES, "基本账户"));
			}
		}
		return ok().put("uid", a.uid).put("first", "1").put("pwd", pwd)
				.put("msg", "注册成功，您的多聊帐户：" + a.uid + "，登录密码：" + pwd + "，");
	}

	private static JSONObject upgrade(String clientVersion) throws JSONException {
		String latest = releaseVersion != null ? releaseVersion : (clientVersion == null ? "" : clientVersion);
		boolean newer = clientVersion != null && !latest.equals(clientVersion);
		return ok().put("version", latest).put("description", newer ? "发现新版本" + latest : "已是最新版本")
				.put("downUrl", "").put("upgradeCode", newer ? 1 : 0).put("must", "n");
	}

	private static JSONObject searchAccount(Account a) throws JSONException {
		int giftSum = 0;
		for (Record r : a.gifts) giftSum += r.minutes;
		int rebundSum = 0;
		for (Record r : a.rebunds) rebundSum += r.minutes;
		JSONArray packages = new JSONArray();
		for (String[] pk : a.packages) packages.put(new JSONObject().put("packagetitle", pk[0]).put("call_time", pk[1]));
		return ok().put("basicbalance", yuan(a.balanceFen)).put("phone", a.phone).put("valid_date", a.validDate)
				.put("calltime", a.callTime).put("vip_validtime", a.vipValid).put("giftbalance", "0.00")
				.put("giftsum", String.valueOf(giftSum)).put("rebundsum", String.valueOf(rebundSum))
				.put("display_vaild_date", a.displayValid).put("family_valid_date", JSONObject.NULL)
				.put("packagelist", packages);
	}

	private static JSONObject call(Account a, Map<String, String> p) throws JSONException {
		String number = p.get("called_number");
		if (number != null) number = number.replace("tel:", "");
		if (number == null || !number.matches("\\d{5,20}") || number.startsWith("400")) {
			return fail(CALL_BAD_NUMBER, "您拨打的号码有误");
		}
		if (a.callTime <= 0 && a.balanceFen <= 0) {
			return fail(CALL_NO_BALANCE, "您的余额不足");
		}
		return ok().put("reason", "回拨请求成功，请注意接听来电");
	}

	// ---- caller-id display ----

	private static JSONObject displayDate(Account a, Map<String, String> p) throws JSONException {
		if (p.containsKey("remind")) a.remindDisplay = "y".equals(p.get("remind")) ? "y" : "n";
		return ok().put("display_vaild_date", a.displayValid).put("auto", a.autoDisplay ? "on" : "off")
				.put("remind", a.remindDisplay);
	}

	private static JSONObject manualDisplayPay(Account a) throws JSONException {
		int price = a.vipValid.length() == 0 ? DISPLAY_PRICE_FEN : DISPLAY_VIP_PRICE_FEN;
		if (a.balanceFen < price) return fail(NO_BALANCE, "您的话费不足");
		a.balanceFen -= price;
		extendDisplay(a, DISPLAY_DAYS);
		return ok().put("display_vaild_date", a.displayValid);
	}

	private static JSONObject autoDisplayPay(Account a, Map<String, String> p) throws JSONException {
		String op = p.get("operator");
		if (!"on".equals(op) && !"off".equals(op)) return fail(BAD_PARAMS, "参数错误");
		a.autoDisplay = "on".equals(op);
		return ok();
	}

	private static void extendDisplay(Account a, int days) {
		a.displayValid = extend(a.displayValid, days);
	}

	// ---- awards, records, invites ----

	private static JSONObject goodComment(Account a) throws JSONException {
		if (a.commentAwarded) return fail(ALREADY_AWARDED, "您已领取过好评奖励");
		a.commentAwarded = true;
		a.callTime += COMMENT_GIFT_MINUTES;
		a.gifts.add(new Record(now(), "好评赠送", COMMENT_GIFT_MINUTES, "基本账户"));
		return ok();
	}

	private static JSONObject records(List<Record> list, Map<String, String> p, boolean rebund)
			throws JSONException {
		int page = Math.max(1, intParam(p, "pageNo", 1));
		List<Record> newestFirst = new ArrayList<Record>(list);
		Collections.reverse(newestFirst);
		int from = (page - 1) * PAGE_SIZE;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(from + PAGE_SIZE, newestFirst.size()); i++) {
			Record r = newestFirst.get(i);
			JSONObject o = new JSONObject().put("type", r.type).put("timeCount", String.valueOf(r.minutes));
			if (rebund) {
				o.put("timeRange", r.time.substring(0, 16)).put("toPkg", r.toPkg);
			} else {
				o.put("giveTime", r.time);
			}
			out.put(o);
		}
		return ok().put("list", out).put("ifHaveNextPage", from + PAGE_SIZE < newestFirst.size() ? "y" : "n");
	}

	private static JSONObject inviteNotice(Account a, Map<String, String> p) throws JSONException {
		String list = p.get("invitee");
		int added = 0;
		if (list != null) {
			for (String phone : list.split(",")) {
				phone = phone.trim();
				if (!isMobile(phone) || byPhone(phone) != null) continue;
				Set<String> inviters = invitedBy.get(phone);
				if (inviters == null) invitedBy.put(phone, inviters = new LinkedHashSet<String>());
				inviters.add(a.uid);
				added++;
			}
		}
		if (added == 0) return fail(BAD_PARAMS, "没有可邀请的号码（已注册或号码有误）");
		return ok();
	}

	private static JSONObject getTop(Account me) throws JSONException {
		List<Account> ranked = new ArrayList<Account>();
		for (Account a : accounts.values()) if (a.inviteCount > 0) ranked.add(a);
		Collections.sort(ranked, new Comparator<Account>() {
			public int compare(Account x, Account y) {
				if (x.inviteCount != y.inviteCount) return y.inviteCount - x.inviteCount;
				return y.inviteAmount - x.inviteAmount;
			}
		});
		JSONArray list = new JSONArray();
		JSONObject current = null;
		for (int i = 0; i < ranked.size(); i++) {
			Account a = ranked.get(i);
			int rank = i + 1;
			String upOrDown = a.lastRank == null || rank <= a.lastRank ? "up" : "down";
			a.lastRank = rank;
			JSONObject o = new JSONObject().put("rank", rank).put("uid", a.uid).put("count", a.inviteCount)
					.put("amount", a.inviteAmount).put("upOrDown", upOrDown);
			list.put(o);
			if (a == me) current = o;
		}
		return ok().put("ranklist", list).put("currentUser", current == null ? JSONObject.NULL : current);
	}

	// ---- check-in ----

	private static int streak(Account a) {
		if (a.lastCheck == null) return 0;
		return a.lastCheck.equals(day(0)) || a.lastCheck.equals(day(-1)) ? a.continueDay : 0;
	}

	private static JSONObject queryCheckIn(Account a) throws JSONException {
		return ok().put("totalDay", a.totalDay).put("totalAward", a.totalAward).put("continueDay", streak(a))
				.put("totalVip", a.totalVip).put("hadCheck", day(0).equals(a.lastCheck) ? "y" : "n");
	}

	private static JSONObject checkIn(Account a) throws JSONException {
		if (day(0).equals(a.lastCheck)) return fail(ALREADY_CHECKED, "您今天已经签到过了");
		a.continueDay = streak(a) + 1;
		a.lastCheck = day(0);
		a.totalDay++;
		a.totalAward += CHECKIN_AWARD_MINUTES;
		a.callTime += CHECKIN_AWARD_MINUTES;
		a.gifts.add(new Record(now(), "签到赠送", CHECKIN_AWARD_MINUTES, "基本账户"));
		if (a.continueDay % 30 == 0) {
			a.vipValid = extend(a.vipValid, CHECKIN_VIP_DAYS);
			a.totalVip += CHECKIN_VIP_DAYS;
		}
		return ok().put("award", CHECKIN_AWARD_MINUTES);
	}

	// ---- lucky draw ----

	private static JSONArray prizeCounts() {
		JSONArray counts = new JSONArray();
		for (int s : prizeStock) counts.put(s);
		return counts;
	}

	private static JSONObject drawPage(Account a) throws JSONException {
		JSONArray hits = new JSONArray();
		for (String h : hitList) hits.put(h);
		return ok().put("id", 1).put("leftCount", a.drawsLeft).put("startTime", drawStart).put("endTime", drawEnd)
				.put("hitList", hits).put("prizeCountList", prizeCounts()).put("downUrl", "");
	}

	private static JSONObject doLuckDraw(Account a) throws JSONException {
		if (a.drawsLeft <= 0) return fail(NO_DRAWS, "您的抽奖次数已用完");
		int total = 0;
		for (int i = 0; i < PRIZE_WEIGHT.length; i++) if (prizeStock[i] != 0) total += PRIZE_WEIGHT[i];
		int pick = random.nextInt(total), cell = 0;
		for (int i = 0; i < PRIZE_WEIGHT.length; i++) {
			if (prizeStock[i] == 0) continue;
			if (pick < PRIZE_WEIGHT[i]) {
				cell = i;
				break;
			}
			pick -= PRIZE_WEIGHT[i];
		}
		if (prizeStock[cell] > 0) prizeStock[cell]--;
		a.drawsLeft--;
		int minutes = PRIZE_MINUTES[cell];
		String content;
		a.drawLog.add(new String[] { now().substring(0, 16), PRIZE_NAMES[cell] });
		if (minutes > 0) {
			a.callTime += minutes;
			a.lastPrize = PRIZE_NAMES[cell];
			a.gifts.add(new Record(now(), "抽奖赠送", minutes, "基本账户"));
			hitList.add(0, "用户" + mask(a.uid) + "抽中" + PRIZE_NAMES[cell]);
			while (hitList.size() > PAGE_SIZE) hitList.remove(hitList.size() - 1);
			content = "恭喜您抽中" + PRIZE_NAMES[cell] + "！";
		} else {
			content = "很遗憾，没有抽中，再接再厉！";
		}
		return ok().put("leftCount", a.drawsLeft).put("seqNumber", cell + 1).put("prizeCountList", prizeCounts())
				.put("content", content);
	}

	private static JSONObject exchangeDraws(Account a, Map<String, String> p) throws JSONException {
		int count = intParam(p, "count", 0);
		if (count <= 0) return fail(BAD_PARAMS, "请输入兑换次数");
		long cost = (long) count * DRAW_PRICE_FEN;
		if (a.balanceFen < cost) return fail(NO_BALANCE, "您的话费余额不足");
		a.balanceFen -= cost;
		a.drawsLeft += count;
		return ok().put("leftCount", a.drawsLeft);
	}

	private static JSONObject drawLog(Account a) throws JSONException {
		JSONArray log = new JSONArray();
		for (int i = a.drawLog.size() - 1; i >= 0; i--) {
			String[] e = a.drawLog.get(i);
			log.put(new JSONObject().put("time", e[0]).put("name", e[1]));
		}
		return ok().put("log", log);
	}

	private static JSONObject drawRule() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("活动时间：").append(drawStart).append(" 至 ").append(drawEnd).append("<br />");
		sb.append("每次抽奖消耗1次抽奖机会，抽奖机会可用话费兑换（").append(yuan(DRAW_PRICE_FEN))
				.append("元/次），每天首次分享可获得1次。<br />");
		sb.append("奖品：");
		for (int i = 0; i < PRIZE_NAMES.length; i++) {
			if (PRIZE_MINUTES[i] > 0) sb.append(PRIZE_NAMES[i]).append("；");
		}
		sb.append("<br />抽中的通话时长即时到账。");
		return ok().put("bannerUrl", "").put("content", sb.toString());
	}

	// ---- luck bet ----

	private static void rollBetDay(Account a) {
		if (!day(0).equals(a.betDay)) {
			a.betDay = day(0);
			a.todayBets = 0;
			a.todayWins = 0;
		}
	}

	private static JSONObject enterRoom(Account a, Map<String, String> p) throws JSONException {
		String sid = p.get("sid");
		if (a.sid == 0 || sid == null || !sid.equals(String.valueOf(a.sid))) a.sid = nextSid++;
		int seated = 0;
		JSONArray list = new JSONArray();
		for (int t = 1; t <= BET_TABLES; t++) {
			int n = table(t).size();
			seated += n;
			list.put(new JSONObject().put("tId", t).put("pCount", n));
		}
		return ok().put("roomId", 1).put("sid", a.sid).put("inRoomCount", seated).put("successCount", successRounds)
				.put("beat", BEAT_SECONDS).put("tableList", list);
	}

	private static List<String> table(int t) {
		List<String> l = tables.get(t);
		if (l == null) tables.put(t, l = new ArrayList<String>());
		return l;
	}

	private static JSONObject player(Account a, int seq, int before, int after) throws JSONException {
		return new JSONObject().put("pid", Long.parseLong(a.uid)).put("money", before).put("seq", seq)
				.put("actm", after);
	}

	private static JSONObject roundTable(Account a, Map<String, String> p) throws JSONException {
		if (a.sid == 0 || !String.valueOf(a.sid).equals(p.get("sid"))) return fail(BAD_SESSION, "会话已失效，请重新进入游戏");
		int t = intParam(p, "tableId", 0);
		if ("".equals(p.get("tableId"))) t = a.table != 0 ? a.table : quickTable();
		if (t < 1 || t > BET_TABLES) return fail(BAD_PARAMS, "桌号错误");
		rollBetDay(a);
		JSONObject answer = ok().put("uid", Long.parseLong(a.uid)).put("beat", BEAT_SECONDS);
		if (a.pendingRound != null) {
			JSONObject round = a.pendingRound;
			a.pendingRound = null;
			return stats(answer, a).put("playerList", round.getJSONArray("players")).put("gameStatus", 2)
					.put("winer", round.getString("winer")).put("msg", round.getString("msg"));
		}
		if (a.table != t) {
			if (a.callTime < BET_STAKE_MINUTES) return fail(NO_BALANCE, "对不起，您的账户余额不足");
			if (table(t).size() >= BET_TABLE_SIZE) return fail(BAD_PARAMS, "该桌已满，请选择其他桌");
			if (a.table != 0) table(a.table).remove(a.uid);
			a.table = t;
			table(t).add(a.uid);
		}
		List<String> seats = table(t);
		if (seats.size() < BET_TABLE_SIZE) {
			JSONArray players = new JSONArray();
			for (int i = 0; i < seats.size(); i++) {
				Account s = accounts.get(seats.get(i));
				players.put(player(s, i + 1, s.callTime, s.callTime));
			}
			return stats(answer, a).put("playerList", players).put("gameStatus", 1).put("winer", "")
					.put("msg", "等待其他玩家加入（" + seats.size() + "/" + BET_TABLE_SIZE + "）");
		}
		// A full table plays its round now: every player stakes, one takes the pot.
		Account winner = accounts.get(seats.get(random.nextInt(seats.size())));
		JSONArray players = new JSONArray();
		for (int i = 0; i < seats.size(); i++) {
			Account s = accounts.get(seats.get(i));
			int before = s.callTime;
			s.callTime -= BET_STAKE_MINUTES;
			if (s == winner) s.callTime += BET_PRIZE_MINUTES;
			rollBetDay(s);
			s.todayBets++;
			s.totalBets++;
			if (s == winner) {
				s.todayWins++;
				s.totalWins++;
				s.betPrize += BET_PRIZE_MINUTES;
				s.gifts.add(new Record(now(), "押注奖励", BET_PRIZE_MINUTES, "基本账户"));
			}
			players.put(player(s, i + 1, before, s.callTime));
		}
		successRounds++;
		betWinners.add(0, new String[] { winner.uid, String.valueOf(BET_PRIZE_MINUTES) });
		while (betWinners.size() > PAGE_SIZE) betWinners.remove(betWinners.size() - 1);
		String msg = "恭喜玩家" + winner.uid + "获得" + BET_PRIZE_MINUTES + "分钟话费奖励";
		JSONObject round = new JSONObject().put("players", players).put("winer", winner.uid).put("msg", msg);
		for (String uid : new ArrayList<String>(seats)) {
			Account s = accounts.get(uid);
			s.table = 0;
			if (s != a) s.pendingRound = round;
		}
		seats.clear();
		return stats(answer, a).put("playerList", players).put("gameStatus", 2).put("winer", winner.uid)
				.put("msg", msg);
	}

	/** Quick matching (an empty table id): the fullest table that still has a free seat. */
	private static int quickTable() {
		int best = 0;
		for (int t = 1; t <= BET_TABLES; t++) {
			int n = table(t).size();
			if (n < BET_TABLE_SIZE && (best == 0 || n > table(best).size())) best = t;
		}
		return best;
	}

	private static JSONObject stats(JSONObject o, Account a) throws JSONException {
		return o.put("todayCount", a.todayBets).put("todaySuccess", a.todayWins).put("totalCount", a.totalBets)
				.put("totalSuccess", a.totalWins);
	}

	private static JSONObject quitBet(Account a) throws JSONException {
		if (a.table != 0) table(a.table).remove(a.uid);
		a.table = 0;
		return ok();
	}

	private static JSONObject betPrizeList() throws JSONException {
		JSONArray list = new JSONArray();
		for (String[] w : betWinners) list.put(new JSONObject().put("uid", Long.parseLong(w[0])).put("mount", Integer.parseInt(w[1])));
		return ok().put("beat", BEAT_SECONDS).put("prizeList", list);
	}

	private static JSONObject sortList() throws JSONException {
		List<Account> ranked = new ArrayList<Account>();
		for (Account a : accounts.values()) if (a.betPrize > 0) ranked.add(a);
		Collections.sort(ranked, new Comparator<Account>() {
			public int compare(Account x, Account y) {
				return y.betPrize - x.betPrize;
			}
		});
		JSONArray list = new JSONArray();
		for (int i = 0; i < ranked.size(); i++) {
			Account a = ranked.get(i);
			list.put(new JSONObject().put("uid", Integer.parseInt(a.uid)).put("prize", a.betPrize).put("sortNo", i + 1));
		}
		return ok().put("sortList", list);
	}

	// ---- share ----

	private static JSONObject shareContent(Account a, Map<String, String> p) throws JSONException {
		int type = intParam(p, "shareType", 1);
		String link = "http://wap.share-app.example/a" + a.uid;
		String content;
		if (type == 2) {
			content = "我正在多聊玩抽奖，赢免费通话时长，快来一起玩！" + link;
		} else if (type == 3) {
			int pos = intParam(p, "drawPosition", -100);
			String prize = pos >= 1 && pos <= PRIZE_NAMES.length && PRIZE_MINUTES[pos - 1] > 0 ? PRIZE_NAMES[pos - 1]
					: a.lastPrize;
			content = prize == null ? "我正在多聊玩抽奖，快来一起玩！" + link : "我在多聊抽奖中抽中了" + prize + "，快来一起玩！" + link;
		} else {
			content = "多聊打长途低至5分钱/分钟，注册就送" + REGISTER_GIFT_MINUTES + "分钟。" + link;
		}
		return ok().put("content", content);
	}

	private static JSONObject shareStatus(Account a, Map<String, String> p) throws JSONException {
		String platform = p.get("platform");
		if (platform == null || platform.length() == 0) return fail(BAD_PARAMS, "分享平台错误");
		if (day(0).equals(a.lastShareDay)) return ok().put("msg", "分享成功！今天的分享奖励已经领取过了。");
		a.lastShareDay = day(0);
		a.drawsLeft++;
		return ok().put("msg", "分享成功，获得1次抽奖机会！");
	}

	// ---- rebind ----

	private static JSONObject rebindOldCode(Account a) throws JSONException {
		a.oldPhoneChecked = false;
		issueCode(a.phone);
		return ok();
	}

	private static JSONObject rebindCheckOld(Account a, Map<String, String> p) throws JSONException {
		String code = p.get("code");
		if (code == null || !code.equals(smsCodes.get(a.phone))) return fail(WRONG_CODE, "验证码错误");
		smsCodes.remove(a.phone);
		a.oldPhoneChecked = true;
		return ok();
	}

	private static JSONObject rebindNewCode(Account a, Map<String, String> p) throws JSONException {
		String phone = p.get("phone");
		if (!a.oldPhoneChecked) return fail(BAD_PARAMS, "请先验证原手机号");
		if (!isMobile(phone)) return fail(BAD_PARAMS, "手机号码格式不正确");
		Account other = byPhone(phone);
		if (other != null) return fail(PHONE_TAKEN, "该手机号已绑定其他帐号");
		a.newPhone = phone;
		issueCode(phone);
		return ok();
	}

	private static JSONObject rebindBind(Account a, Map<String, String> p) throws JSONException {
		String code = p.get("code");
		if (!a.oldPhoneChecked || a.newPhone == null) return fail(BAD_PARAMS, "请先获取新手机号验证码");
		if (code == null || !code.equals(smsCodes.get(a.newPhone))) return fail(WRONG_CODE, "验证码错误");
		if (byPhone(a.newPhone) != null) return fail(PHONE_TAKEN, "该手机号已绑定其他帐号");
		smsCodes.remove(a.newPhone);
		a.phone = a.newPhone;
		a.newPhone = null;
		a.oldPhoneChecked = false;
		return ok().put("phone", a.phone);
	}

	// ---- shop ----

	private static JSONObject shopGoods() throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < SHOP_NAMES.length; i++) {
			list.put(new JSONObject().put("id", i + 1).put("name", SHOP_NAMES[i]).put("price", yuan(SHOP_PRICE_FEN[i]))
					.put("stock", shopStock[i]));
		}
		return ok().put("list", list);
	}

	private static JSONObject shopBuy(Account a, Map<String, String> p) throws JSONException {
		int i = intParam(p, "goodsId", 0) - 1;
		if (i < 0 || i >= SHOP_NAMES.length) return fail(BAD_PARAMS, "商品不存在");
		if (shopStock[i] <= 0) return fail(BAD_PARAMS, "商品已售完");
		if (a.balanceFen < SHOP_PRICE_FEN[i]) return fail(NO_BALANCE, "您的话费余额不足");
		a.balanceFen -= SHOP_PRICE_FEN[i];
		shopStock[i]--;
		if (i == 0) a.vipValid = extend(a.vipValid, 7);
		else if (i == 1) extendDisplay(a, DISPLAY_DAYS);
		else a.drawsLeft += 10;
		a.shopRecords.add(new String[] { now().substring(0, 16), SHOP_NAMES[i], yuan(SHOP_PRICE_FEN[i]) });
		return ok().put("reason", "购买成功：" + SHOP_NAMES[i]);
	}

	private static JSONObject shopRecords(Account a) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = a.shopRecords.size() - 1; i >= 0; i--) {
			String[] r = a.shopRecords.get(i);
			list.put(new JSONObject().put("time", r[0]).put("name", r[1]).put("price", r[2]));
		}
		return ok().put("list", list);
	}

	// ---- goods ----

	private static JSONObject getGoods(Map<String, String> p) throws JSONException {
		JSONArray items = new JSONArray();
		if (intParam(p, "showSeq", 0) != GOODS_SEQ) {
			items.put(goods("50元包月", "送500分钟", 50, "每月500分钟国内通话", 2, "hot"));
			items.put(goods("10元充值", null, 10, "到账10元话费", 1, null));
			items.put(goods("30元充值", "送30分钟", 30, "到账30元话费，加送30分钟", 1, "特惠"));
			items.put(goods("100元充值", "送150分钟", 100, "到账100元话费，加送150分钟", 1, null));
		}
		return ok().put("showSeq", GOODS_SEQ).put("goodsList", new JSONArray().put(new JSONObject().put("list", items)));
	}

	private static JSONObject goods(String title, String gift, int price, String detail, int type, String tag)
			throws JSONException {
		return new JSONObject().put("title", title).put("gift", gift == null ? JSONObject.NULL : gift)
				.put("price", price).put("detail", detail).put("type", type).put("tag", tag == null ? JSONObject.NULL : tag);
	}

	// ---- helpers ----

	private static Account auth(String uid, String pwd) {
		if (uid == null || pwd == null) return null;
		Account a = accounts.get(uid);
		if (a == null) a = byPhone(uid);
		return a != null && pwd.equals(a.pwd) ? a : null;
	}

	private static Account byPhone(String phone) {
		for (Account a : accounts.values()) if (a.phone != null && a.phone.equals(phone)) return a;
		return null;
	}

	private static void issueCode(String phone) {
		smsCodes.put(phone, String.format(Locale.US, "%06d", random.nextInt(1000000)));
	}

	private static boolean isMobile(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	private static int intParam(Map<String, String> p, String key, int dflt) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private static String mask(String uid) {
		return uid.length() > 5 ? uid.substring(0, 4) + "****" + uid.substring(uid.length() - 1) : uid;
	}

	private static String yuan(long fen) {
		return String.format(Locale.US, "%d.%02d", fen / 100, fen % 100);
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	/** Extends a "yyyy-MM-dd" validity by some days, counting from today when it has lapsed. */
	private static String extend(String valid, int days) {
		String base = valid == null || valid.length() == 0 || valid.compareTo(day(0)) < 0 ? day(0) : valid;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Calendar c = Calendar.getInstance();
			c.setTime(f.parse(base));
			c.add(Calendar.DAY_OF_MONTH, days);
			return f.format(c.getTime());
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", OK).put("reason", "");
	}

	private static JSONObject fail(int code, String reason) throws JSONException {
		return new JSONObject().put("result", code).put("reason", reason);
	}
}
