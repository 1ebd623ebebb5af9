/*
 * Builds a user profile from a server JSON object: on top of whatever the User superclass reads,
 * it adds the bio, ISO timestamps, citizenship and personal details, the role, a phone number list
 * and an optional RPN phone number. The one-argument constructor unwraps a "data" envelope and
 * passes the inner object to the two-argument constructor, which does all parsing once. After that
 * the object is only read through getters. The role name is mapped to a RoleType at the end of
 * parsing, and the phone helpers pick a default number or report whether any number exists.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile extends User {
	/**
	 * Coarse role category derived from roleName; UNKNOWN covers a missing role and any name the
	 * constructor does not match.
	 */
	public static enum RoleType {
		UNKNOWN,
		CLIENT,
		HOST;
	}

	private String bio;
	private Date emailVerifiedAt;
	private Date createdAt;
	private Date updatedAt;
	private Date lastLogin;
	private int roleID;
	private String roleName;

	private String citizenship;
	private String dualCitizenship;
	/**
	 * Boxed to keep three states: null when the key is missing or JSON null, otherwise true or
	 * false.
	 */
	private Boolean permanentUSResident;
	private String gender;
	private String maritalStatus;

	private ArrayList<PhoneNumber> phoneNumberArray;
	private RPNPhoneNumber rpnPhoneNumber;

	private RoleType roleType;

	
	/**
	 * Expects the profile under "data"; if that key is absent, optJSONObject yields null and that
	 * null is what the other constructor receives.
	 */
	public UserProfile(JSONObject json) {
		this(json.optJSONObject("data"), false);
	}
	
	public UserProfile(JSONObject json, boolean inConstructor) {
		super(json);
		bio = JSONUtils.getStringWithNull(json, "bio");
		emailVerifiedAt = DateTimeUtils.parseISODateTime(json.optString("email_verified_at"));
		createdAt = DateTimeUtils.parseISODateTime(json.optString("created_at"));
		updatedAt = DateTimeUtils.parseISODateTime(json.optString("updated_at"));
		lastLogin = DateTimeUtils.parseISODateTime(json.optString("last_login_at"));
		citizenship = JSONUtils.getStringWithNull(json, "citizenship");
		dualCitizenship = JSONUtils.getStringWithNull(json, "dual_citizenship");
		// isNull is true for both a missing key and an explicit JSON null, so either case leaves
		// the value unknown rather than false.
		if (json.isNull("us_permanent_resident"))
			permanentUSResident = null;
		else
			permanentUSResident = json.optBoolean("us_permanent_resident");
		gender = JSONUtils.getStringWithNull(json, "gender");
		maritalStatus = JSONUtils.getStringWithNull(json, "marital_status");

		// Without a role object, roleID stays 0 and roleName stays null, which later resolves
		// roleType to UNKNOWN.
		JSONObject roleJSON = json.optJSONObject("role");
		if (roleJSON != null) {
			roleID = roleJSON.optInt("id");
			roleName = JSONUtils.getStringWithNull(roleJSON, "name");
		}
		
		JSONArray phoneNumbersJSON = json.optJSONArray("phone_numbers");
		
		// Created even when there is no phone_numbers array, so the getter returns an empty list
		// rather than null.
		phoneNumberArray = new ArrayList<>();
		if (phoneNumbersJSON != null) {
			int numPhoneNumbers = phoneNumbersJSON.length();
			for (int i = 0; i < numPhoneNumbers; ++i) {
				JSONObject phoneNumberJSON = phoneNumbersJSON.optJSONObject(i);
				// Array items that are not objects are skipped, so the list can be shorter than
				// the array.
				if (phoneNumberJSON != null)
					phoneNumberArray.add(new PhoneNumber(phoneNumberJSON));
			}
		}
		
		JSONObject rpnJSON = json.optJSONObject("gartavex_phone_number");
		if (rpnJSON != null)
			rpnPhoneNumber = new RPNPhoneNumber(rpnJSON);
		else
			rpnPhoneNumber = null;

		// Must run after roleName is set. The match ignores case, so "HOST" or "area ops manager"
		// gives HOST, and a null name falls through to UNKNOWN.
		if ("client".equalsIgnoreCase(roleName))
			roleType = RoleType.CLIENT;
		else if ("host".equalsIgnoreCase(roleName) || "Area Ops Manager".equalsIgnoreCase(roleName))
			roleType = RoleType.HOST;
		else
			roleType = RoleType.UNKNOWN;
	}
	
	public int getRoleID() { return roleID; };
	
	public String getRoleName() { return roleName; };
	
	
	public String getBio() { return bio; };
	
	public Date getCreatedAt() { return createdAt; }
	public Date getUpdatedAt() { return updatedAt; }
	public Date getLastLogin() { return lastLogin; }
	
	public Date getEmailVerifiedAt() { return emailVerifiedAt; }
	
	public RoleType getRoleType() { return roleType; }
	public boolean isClient() { return roleType == RoleType.CLIENT; }
	public boolean isHost() { return roleType == RoleType.HOST; }
	
	public boolean hasValidRPNPhoneNumber() {
		return (rpnPhoneNumber == null ? false : rpnPhoneNumber.isValid());
	}

	public ArrayList<PhoneNumber> getPhoneNumberArray() { return phoneNumberArray; }
	public RPNPhoneNumber getRpnPhoneNumber() { return rpnPhoneNumber; }
	
	/**
	 * An RPN number counts on its own, even when the list is empty, and its validity is not
	 * checked here.
	 */
	public boolean hasPhoneNumber() {
		if (rpnPhoneNumber != null)
			return true;
		return  (phoneNumberArray != null && phoneNumberArray.size() != 0);
	}
	
	/**
	 * Returns the first entry flagged as default, otherwise the first entry, or null for an empty
	 * list; the RPN number is never considered. Example: with A, B(default), C, A is kept as the
	 * fallback and B is returned on the second pass.
	 */
	public PhoneNumber getDefaultPhoneNumber() {
		PhoneNumber pn = null;
		if (phoneNumberArray != null) {
			for (PhoneNumber pni : phoneNumberArray) {
				if (pn == null)
					pn = pni;
				
				if (pni.isDefaultNumber())
					return pni;
			}
		}
		
		return pn;
	}
	
	public String getCitizenship() { return citizenship; }
	public String getDualCitizenship() { return dualCitizenship; }
	public Boolean isPermanentUSResident() { return permanentUSResident; }
	public String getGender() { return gender; }
	public String getMaritalStatus() { return maritalStatus; }
}
