/*
 * Holds the login user's profile and session data in public fields, with plain getters for most of
 * them. ItemManager reads getBlogURL and getRequireCookies to build its requests. The confirmed
 * string encodes phone state: "2" means confirmed and "3" means blocked. Every field starts null,
 * except the two notification flags, which default to true.
 */
package com.RalsaRio.object;

public class User {
	
	public String uid = null;
	public String unm = null;
	public String hash = null;
	public String age = null;
	public String sex = null;
	public String pix = null;
	public String logo = null;
	/**
	 * Boxed types let null mean "not set". Unboxing a null value into a primitive throws.
	 */
	public Boolean haslogo = null;
	public Integer status = null;
	public String phone = null;
	public String confirmed = null;
	public String pixUrl = null;
	public String toneUrl = null;
	public String videoUrl = null;
	/**
	 * getBlogURL returns this field, not myblogUrl.
	 */
	public String blogUrl = null;
	/**
	 * Passed as-is as the cookie argument of every ItemManager HTTP call.
	 */
	public String requireCookies = null;
	public boolean allowTalkPopup = true;	
	public boolean allowStatusBarNotif = true;
	
	public String myblogUrl = null;
	
	
	public String getPhone() { return phone;	}
	
	public boolean isAllowStatusBarNotif() {    return allowStatusBarNotif; }
	/**
	 * These checks throw NullPointerException while confirmed is still null, so setConfirmed or
	 * direct assignment must come first.
	 */
	public boolean isPhoneNumberConfirmed() {	return confirmed.equals("2"); }
	public boolean isPhoneNumberBlocked() { return confirmed.equals("3");	}
	
	public void setConfirmed(String confirm) { this.confirmed = confirm; }	
	public void setAllowStatusBarNotif(boolean allow) {    this.allowStatusBarNotif = allow; }
	public boolean isAllowTalkPopup() { return allowTalkPopup; }
	public void setAllowTalkPopup(boolean allow) { this.allowTalkPopup = allow; }
	public String getUid() { return uid; }
	public String getUnm() { return unm; }
	public String getHash() { return hash; }	
	
	public String getAge() { return age; }
	public String getSex() { return sex; }
	public String getPix() { return pix; }
	public String getLogo() { return logo; }
	public Boolean getHaslogo() { return haslogo;	}
	public Integer getStatus() { return status;	}
	public String getPixUrl() { return pixUrl;	}
	public String getToneUrl() { return toneUrl; }
	public String getVideoUrl() { return videoUrl; }
	
	public String getRequireCookies() { return requireCookies; }
	public String getBlogURL() { return blogUrl; }
	
}
