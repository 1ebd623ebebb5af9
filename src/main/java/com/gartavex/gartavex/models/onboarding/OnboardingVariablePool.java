/*
 * Keeps a map of named onboarding variables, each with a typed value, a dirty flag and a flag
 * saying whether its value has been loaded. The constructor registers the built-in variables, adds
 * any onboarding-defined ones whose names are not taken yet, and then fills values from the work
 * order and user profile without marking them dirty. preflightVariables loads variables that are
 * not yet loaded through a chain of GET requests: client journey, then family size, then
 * dependents. Each step moves on to the next even when it fails. Callers write through
 * setVariable, which marks real changes dirty. save then PATCHes the dirty user fields and
 * afterwards the client journey, whose notes text also lists every other dirty variable.
 */
package com.gartavex.gartavex.models.onboarding;

import com.gartavex.gartavex.data.ClientJourney;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.dependents.Dependent;
import com.gartavex.gartavex.data.dependents.Dependents;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.onboarding.FamilySize;
import com.gartavex.gartavex.data.onboarding.Onboarding;
import com.gartavex.gartavex.data.onboarding.OnboardingVariable;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingVariablePool {

	/**
	 * Keyed by variable name. A name is registered once, so the first definition wins, and lookups
	 * of unknown names return null, except in variableType and preflightVariables.
	 */
	private HashMap<String, Instance> variables;
	/**
	 * Notes text from the last successful journey load; saveJourney appends new lines to it, or
	 * starts from an empty string while it is null.
	 */
	private String clientJourneyNotes;
	/**
	 * Used to build each work-order request path, for example "work-orders/42/client-journey".
	 */
	private int                       workOrderID;
	/**
	 * Used only to build the "users/<id>" path for the profile PATCH.
	 */
	private String                    userProfileID;

	/**
	 * Names the remote source a variable is filled from; NONE means its value is set locally when
	 * it is created.
	 */
	private enum PoolType {
		NONE,
		JOURNEY,
		DEPENDENTS,
		DEPENDENTS_COUNT,
	}

	/**
	 * One variable: its definition, its source, its current value and the dirty and loaded flags
	 * that drive preflightVariables and the save methods.
	 */
	private static class Instance {
		private final OnboardingVariable type;
		private final PoolType           poolID;
		private final boolean            readOnly;
		private       Object             value;
		private       boolean            dirty;
		/**
		 * When false, preflightVariables asks the variable's source to be fetched before the
		 * variable is used.
		 */
		private       boolean            isInitialized;
		/**
		 * Set only by the single-argument constructor; an unloaded variable with this flag also
		 * causes the journey to be loaded.
		 */
		private       boolean            isOnboardingDefined;

		Instance(OnboardingVariable type, PoolType poolID, boolean readOnly) {
			this.type = type;
			this.poolID = poolID;
			this.readOnly = readOnly;
			this.value = null;
			this.dirty = false;
			// Local (NONE) variables count as loaded from the start; JOURNEY and DEPENDENTS
			// variables stay unloaded until a fetch or a set.
			this.isInitialized = poolID == PoolType.NONE;
		}

		Instance(OnboardingVariable type) {
			this(type, PoolType.NONE, false);
			// Used for variables with no explicit source: they are local, writable and marked as
			// onboarding-defined.
			this.isOnboardingDefined = true;
		}

		Object getValue() {

			return value;

		}

		void setValue(Object newValue) {

			value = newValue;

		}

		void setDirty() {

			dirty = true;

		}

		void clearDirty() {

			dirty = false;

		}

		/**
		 * Converts the value into what is placed in a JSON request body: ISO strings for date and
		 * datetime, a JSONArray for multienum, and the raw object otherwise. A value whose Java
		 * type does not fit a date type gives null, which saveJourney then leaves out of the body.
		 */
		Object getJSONValue() {

			if (value == null) {
				return null;
			}

			switch (type.getValueType()) {
				case date :                     if (value instanceof GregorianDate) {

													return DateTimeUtils.formatISODate((GregorianDate) value);

												} else if (value instanceof Date) {

													return DateTimeUtils.formatISODate(new GregorianDate((Date) value));

												} else {

													return null;

												}
				case datetime :                 if (value instanceof Date) {

													return DateTimeUtils.formatISODateTime((Date) value);

												} else if (value instanceof GregorianDate) {

													return DateTimeUtils.formatISODateTime(((GregorianDate) value).midnight(0));

												} else {

													return null;

												}
				case integer :
				case real :
				case enumeration :
				case bool :
				case city :
				case country :
				case string :                   return value;
				// A non-Collection value still yields an empty array rather than null, so the
				// field is still sent.
				case multienum :                JSONArray j = new JSONArray();

												if (value instanceof Collection) {

													for (Object obj : ((Collection<Object>) value)) {

														j.put(obj);

													}

												}
												return j;
				case location :
				default :                       return value;

			}

		}

		/**
		 * Gives the display text used in journey notes; null or a mismatched Java type gives ""
		 * rather than null.
		 */
		public String toString() {

			if (value == null) {

				return "";

			}

			switch (type.getValueType()) {
				case city :
				case enumeration :
				case string :                   return (value instanceof String)                                                                      ? (String) value : "";
				case country :                  if (value instanceof String) {

													return (String) value;

												} else {

													return "";

												}
				case bool :                     if (value instanceof Boolean) {

													return ((Boolean) value) ? "true" : "false";

												} else {

													return "";

												}
				// Truncates through intValue, so a stored Double 2.7 shows as "2".
				case integer :                  return (value instanceof Number)                                                                      ? Integer.toString(((Number) value).intValue()) : "";
				case real :                     return (value instanceof Number)                                                                      ? Double.toString(((Number) value).doubleValue()) : "";
				case multienum :                if (!(value instanceof Collection)) {

													return "";

												}
												StringBuilder builder = new StringBuilder();
												boolean       first   = true;

												for (Object obj : (Collection<Object>) value) {
													if (first) {

														first = false;

													} else {

														builder.append(", ");
													}
													// Elements are joined by their own toString, so
													// ["a", "b"] shows as "a, b".
													builder.append(obj);
												}
												return builder.toString();
				case date :                     if (value instanceof GregorianDate) {

													return DateFormatter.shared.formatShortDate((GregorianDate) value);

												} else if (value instanceof Date) {

													return DateFormatter.shared.formatShortDate((Date) value);

												} else {

													return "";

												}
				case datetime :                 return (value instanceof Date)                                                                        ? DateFormatter.shared.formatShortDateTime((Date) value) : "";
				case location :                 if (value instanceof GSPosition) {

													GSPosition p = (GSPosition) value;
													// Shown as "(lat, lng)" using the position's own
													// getters.
													return "(" + p.getLatitude() + ", " + p.getLongitude() + ")";

												} else {

													return "";

												}
				default :                       return "";

			}

		}

	}

	/**
	 * Built-ins are registered first so an onboarding definition with the same name is skipped and
	 * the built-in type and source are kept.
	 */
	public OnboardingVariablePool(Onboarding onboarding, UserProfile profile, WorkOrderDetail workOrder) {

		this.workOrderID = workOrder.getId();
		this.userProfileID = profile.getId();

		variables = new HashMap<>();

		// The location points are read-only, and setVariable ignores the location type, so they
		// are filled later through forceVariableValue.
		create("workorder.destination_point", "Destination Point", OnboardingVariable.Type.location, PoolType.NONE, true);
		create("workorder.origin_point", "Origin Point", OnboardingVariable.Type.location, PoolType.NONE, true);
		create("workorder.client_destination", "Client Destination", OnboardingVariable.Type.string);
		create("workorder.client_from_location", "Client From Location", OnboardingVariable.Type.string);
		create("workorder.destination_country_abr", "Client Destination Country", OnboardingVariable.Type.country, PoolType.NONE, true);
		create("workorder.from_location_country_abr", "Client From Country", OnboardingVariable.Type.country, PoolType.NONE, true);
		create("workorder.expected_start_date", "Expected Start Date", OnboardingVariable.Type.date);
		create("workorder.destination_date", "Destination Date", OnboardingVariable.Type.date);
		create("workorder.client.first_name", "Client First Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("workorder.client.last_name", "Client Last Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("workorder.client.full_name", "Client Full Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("workorder.host.first_name", "Host First Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("workorder.host.last_name", "Host Last Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("workorder.host.full_name", "Host Full Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("workorder.company.name", "Company Name", OnboardingVariable.Type.string, PoolType.NONE, true);
		create("user.citizenship", "Citizenship", OnboardingVariable.Type.country);
		create("user.dual_citizenship", "Dual Citizenship", OnboardingVariable.Type.country);
		create("user.us_permanent_resident", "Permanent US Resident", OnboardingVariable.Type.bool);
		{

			ArrayList<String> options = new ArrayList<>();
			options.add("male");
			options.add("female");
			create("user.gender", "Gender", options);

		}
		{

			ArrayList<String> options = new ArrayList<>();
			options.add("single");
			options.add("married");
			options.add("domestic partner");
			options.add("separated");
			options.add("divorced");
			options.add("widowed");
			options.add("other");
			create("user.marital_status", "Marital Status", options);

		}
		create("journey.client_from_location", "Origin City", OnboardingVariable.Type.city, PoolType.JOURNEY, false);
		create("journey.client_destination", "Destination City", OnboardingVariable.Type.city, PoolType.JOURNEY, false);
		create("journey.destination_date", "Destination Date", OnboardingVariable.Type.date, PoolType.JOURNEY, false);
		create("journey.permanent_housing_date", "Permanent Housing Date", OnboardingVariable.Type.date, PoolType.JOURNEY, false);
		create("journey.start_date", "Work Start Date", OnboardingVariable.Type.date, PoolType.JOURNEY, false);
		// The min and max bounds are passed to the variable definition; setVariable here does not
		// check them.
		create("journey.total_adults", "Adults", OnboardingVariable.Type.integer, 1, 10, PoolType.JOURNEY, false);
		create("journey.total_children", "Children", OnboardingVariable.Type.integer, 0, 20, PoolType.JOURNEY, false);
		create("journey.total_dogs", "Dogs", OnboardingVariable.Type.integer, 0, 20, PoolType.JOURNEY, false);
		create("journey.total_cats", "Cats", OnboardingVariable.Type.integer, 0, 20, PoolType.JOURNEY, false);
		create("workorder.note", "Notes", OnboardingVariable.Type.string, PoolType.JOURNEY, false);
		{

			ArrayList<String> options = new ArrayList<>();
			options.add("Renter");
			options.add("Homeowner");
			create("journey.housing_status", "Housing Status", options, PoolType.JOURNEY, false);

		}
		create("app.onboarding_version", "Version", OnboardingVariable.Type.integer, PoolType.NONE, true);
		{

			// These come from the family-size endpoint and the dependents count comes from the
			// dependents list. Both stay unloaded until preflightVariables fetches them.
			create("dependents.total_adults", "Total Adult Dependents", OnboardingVariable.Type.integer, PoolType.DEPENDENTS, true);
			create("dependents.total_children", "Total Child Dependents", OnboardingVariable.Type.integer, PoolType.DEPENDENTS, true);
			create("dependents.count_adults", "Total Counted Adult Dependents", OnboardingVariable.Type.integer, PoolType.DEPENDENTS_COUNT, true);
			create("dependents.count_children", "Total Counted Child Dependents", OnboardingVariable.Type.integer, PoolType.DEPENDENTS_COUNT, true);
			create("dependents.count_total", "Total Counted Dependents", OnboardingVariable.Type.integer, PoolType.DEPENDENTS_COUNT, true);

		}

		// Only names not already registered are added; each added variable is local, writable and
		// unloaded-free, so it never needs a fetch.
		for (OnboardingVariable var : onboarding.getVariables()) {
			String name = var.getName();

			if (variables.containsKey(name)) {

				continue;

			}

			Instance instance = new Instance(var);

			variables.put(name, instance);
		}

		// forceVariableValue is used here because setVariable's type switch does nothing for
		// location values.
		forceVariableValue("workorder.destination_point", workOrder.getDestinationPoint());
		forceVariableValue("workorder.origin_point", workOrder.getOriginPoint());
		// dirty=false keeps these starting values out of the next save; only later caller edits
		// are sent.
		setVariable("workorder.client_destination", workOrder.getClientDestination(), false);
		setVariable("workorder.client_from_location", workOrder.getClientFromLocation(), false);
		setVariable("workorder.destination_country_abr", workOrder.getClientDestinationCountryAbbr(), false);
		setVariable("workorder.from_location_country_abr", workOrder.getClientFromCountryAbbr(), false);
		setVariable("workorder.expected_start_date", workOrder.getExpectedStartDate(), false);
		setVariable("workorder.destination_date", workOrder.getDestinationDate(), false);
		setVariable("workorder.client.first_name", workOrder.getClient().getFirstName(), false);
		setVariable("workorder.client.last_name", workOrder.getClient().getLastName(), false);
		setVariable("workorder.client.full_name", workOrder.getClient().getName(), false);
		setVariable("workorder.host.first_name", workOrder.getHost().getFirstName(), false);
		setVariable("workorder.host.last_name", workOrder.getHost().getLastName(), false);
		setVariable("workorder.host.full_name", workOrder.getHost().getName(), false);
		setVariable("workorder.company.name", workOrder.getCompany().getName(), false);
		setVariable("user.citizenship", profile.getCitizenship(), false);
		setVariable("user.dual_citizenship", profile.getDualCitizenship(), false);
		setVariable("user.us_permanent_resident", profile.isPermanentUSResident(), false);
		setVariable("user.gender", profile.getGender(), false);
		setVariable("user.marital_status", profile.getMaritalStatus(), false);
		setVariable("app.onboarding_version", OnboardingEngine.VERSION, false);

	}

	/**
	 * Builds a definition and its runtime Instance and registers it under the name, replacing any
	 * Instance already there.
	 */
	private void create(String name, String title, OnboardingVariable.Type type, PoolType pType, boolean readOnly) {

		OnboardingVariable v = new OnboardingVariable(name, title, type);
		Instance           i = new Instance(v, pType, readOnly);

		variables.put(name, i);

	}

	private void create(String name, String title, OnboardingVariable.Type type, int min, int max, PoolType pType, boolean readOnly) {

		OnboardingVariable v = new OnboardingVariable(name, title, type, min, max);
		Instance           i = new Instance(v, pType, readOnly);

		variables.put(name, i);

	}

	/**
	 * Uses the name itself as the display title.
	 */
	private void create(String name, OnboardingVariable.Type type) {

		create(name, name, type, PoolType.NONE, false);

	}

	private void create(String name, String title, OnboardingVariable.Type type) {

		create(name, title, type, PoolType.NONE, false);

	}

	/**
	 * Goes through the single-argument Instance constructor, so the enumeration is local, writable
	 * and marked onboarding-defined.
	 */
	private void create(String name, String title, ArrayList<String> enumValues) {

		OnboardingVariable v = new OnboardingVariable(name, title, enumValues);
		Instance           i = new Instance(v);

		variables.put(name, i);

	}

	private void create(String name, String title, ArrayList<String> enumValues, PoolType pType, boolean readOnly) {

		OnboardingVariable v = new OnboardingVariable(name, title, enumValues);
		Instance           i = new Instance(v, pType, readOnly);

		variables.put(name, i);

	}

	/**
	 * Stores the value with no type conversion or comparison, marks it loaded and clears its dirty
	 * flag; unknown names are ignored.
	 */
	private void forceVariableValue(String name, Object value) {

		Instance var = variables.get(name);

		if (var == null) {

			return;

		}

		var.setValue(value);
		var.isInitialized = true;
		var.clearDirty();

	}

	/**
	 * Converts the incoming value to the variable's type and stores it only when it differs from
	 * the current value. When dirty is true, a change also sets the dirty flag; a call with false
	 * never clears a flag that is already set.
	 */
	public void setVariable(String name, Object value, boolean dirty) {

		Instance var = variables.get(name);

		if (var == null) {

			return;

		}

		// The variable counts as loaded even when the value is then rejected for its type.
		var.isInitialized = true;

		switch (var.type.getValueType()) {
			case string :
			case city :
			// A null current value compares as "", so setting "" on an unset variable leaves it
			// null and not dirty.
			case country :                  Object currentValue = var.getValue();

											if (!((currentValue == null) ? "" : currentValue).equals(value)) {

												var.setValue(value);

												if (dirty) {

													var.setDirty();

												}

											}
											break;
			// Strings are parsed and other non-Number values become null. For example, "5" becomes
			// Integer 5 and a Boolean becomes null, which clears a set value.
			case integer :                  currentValue = var.getValue();

											if (!(value instanceof Number)) {

												if (value instanceof String) {

													// A non-numeric string throws NumberFormatException
													// out of this method.
													value = Integer.parseInt((String) value);

												} else {

													value = null;

												}

											}

											if (value == null) {

												if (currentValue == null) {

													// do nothing

												} else {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}

											} else if (value instanceof Number) {

												// Number.equals also compares the boxed type, so
												// storing Long 3 over Integer 3 counts as a change
												// and marks it dirty.
												if (value.equals(currentValue)) {

													// do nothing

												} else {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
											}
											break;
			// As with integers, but parsed as a double; Integer 2 over Double 2.0 counts as a
			// change.
			case real :                     currentValue = var.getValue();

											if (!(value instanceof Number)) {

												if (value instanceof String) {

													value = Double.parseDouble((String) value);

												} else {

													value = null;

												}

											}

											if (value == null) {

												if (currentValue == null) {

													// do nothing

												} else {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}

											} else if (value instanceof Number) {

												if (value.equals(currentValue)) {

													// do nothing

												} else {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
											}
											break;
			// Only null or Boolean values are accepted; strings such as "true" are ignored.
			case bool :                     currentValue = var.getValue();

											if (value == null) {

												if (currentValue != null) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof Boolean) {

												if (!value.equals(currentValue)) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											}
											break;
			// Takes a String directly, or the first element of a List when that element is a
			// String.
			case enumeration :              currentValue = var.getValue();

											if (value == null) {

												if (currentValue != null) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof String) {

												if (!value.equals(currentValue)) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof List) {

												// An empty list clears the value, and any list sets
												// the dirty flag without comparing with the current
												// value.
												List<Object> valueList = (List<Object>) value;

												if (valueList.isEmpty()) {

													var.setValue(null);

													if (dirty) {

														var.setDirty();

													}

												} else if (valueList.get(0) instanceof String) {

													var.setValue(valueList.get(0));

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else {

												// do nothing

											}
											break;
			// Any List replaces the value and is marked dirty without comparison; other non-null
			// types are ignored.
			case multienum :                currentValue = var.getValue();

											if (value == null) {

												if (currentValue != null) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof List) {

												var.setValue(value);
												if (dirty) {

													var.setDirty();

												}

											}
											break;
			// A GregorianDate is stored only when it differs; a java.util.Date is converted to a
			// GregorianDate and always stored.
			case date :                     currentValue = var.getValue();

											if (value == null) {

												if (currentValue != null) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof GregorianDate) {

												if (!(value.equals(currentValue))) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof Date) {

												GregorianDate date = new GregorianDate((Date) value);

												var.setValue(date);

												if (dirty) {

													var.setDirty();

												}

											}
											break;
			// A Date is stored only when it differs; a GregorianDate is turned into the Date
			// returned by midnight(0) and always stored.
			case datetime :                 currentValue = var.getValue();

											if (value == null) {

												if (currentValue != null) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof Date) {

												if (!(value.equals(currentValue))) {

													var.setValue(value);

													if (dirty) {

														var.setDirty();

													}

												}
												// otherwise do nothing

											} else if (value instanceof GregorianDate) {

												Date date = ((GregorianDate) value).midnight(0);

												var.setValue(date);

												if (dirty) {

													var.setDirty();

												}

											}
											break;
			// Location and any other types fall through here, so their values are not stored.
			default :                       // do nothing

		}

	}

	/**
	 * Entry point for caller edits: each real change is marked dirty so the next save sends it.
	 */
	public void setVariable(String name, Object value) {

		setVariable(name, value, true);

	}

	/**
	 * Used for dependents values so they are stored but left unloaded, which makes each later
	 * preflight that names them fetch them again.
	 */
	private void setVariable(String name, Object value, boolean notifyDirty, boolean setInitialized) {

		setVariable(name, value, notifyDirty);

		Instance var = variables.get(name);

		if (var != null) {

			var.isInitialized = setInitialized;

		}

	}

	/**
	 * Returns the raw stored value, or null when the name is unknown or the variable is unset.
	 */
	public Object valueOfVariable(String name) {

		Instance var = variables.get(name);

		if (var == null) {

			return null;

		}

		return var.getValue();

	}

	public OnboardingVariable.Type typeOfVariable(String name) {

		Instance var = variables.get(name);

		if (var == null) {

			return null;

		}

		return var.type.getValueType();

	}

	/**
	 * Returns null for an unknown name but "" for a known variable with no value.
	 */
	public String valueOfVariableAsString(String name) {

		Instance var = variables.get(name);

		if (var == null) {

			return null;

		}

		return var.toString();

	}

	/**
	 * Returns the value in the form the save requests send; see getJSONValue.
	 */
	public Object valueOfVariableAsJSON(String name) {

		Instance var = variables.get(name);

		if (var == null) {

			return null;

		}

		return var.getJSONValue();

	}

	/**
	 * Unknown names are ignored.
	 */
	public void clearDirty(String name) {

		Instance instance = variables.get(name);

		if (instance != null) {

			instance.clearDirty();

		}

	}

	/**
	 * Unknown names report false.
	 */
	public boolean isDirty(String name) {

		Instance instance = variables.get(name);

		if (instance == null) {

			return false;

		} else {

			return instance.dirty;

		}

	}

	/**
	 * Unlike the other lookups, an unknown name throws NullPointerException here.
	 */
	public OnboardingVariable variableType(String name) {

		return variables.get(name).type;

	}

	/**
	 * Collects the sources of every requested variable that is not loaded yet, then starts the
	 * first needed load in journey, dependents, dependents-count order. complete runs right away
	 * when nothing needs fetching.
	 */
	public void preflightVariables(Set<String> variables, final Runnable complete) {

		HashSet<PoolType> toLoad = new HashSet<>();

		for (String varName : variables) {

			// Every requested name must be registered; a missing one makes the flag check below
			// throw NullPointerException.
			Instance var = this.variables.get(varName);

			// No need to load already initialized values
			if (var.isInitialized) {

				continue;

			}

			// An onboarding-defined variable that is not loaded adds the journey load as well as
			// its own source.
			if (var.isOnboardingDefined) {

				toLoad.add(PoolType.JOURNEY);

			}
			toLoad.add(var.poolID);

		}

		if (toLoad.isEmpty()) {

			complete.run();

		} else if (toLoad.contains(PoolType.JOURNEY)) {

			loadJourney(toLoad, complete);

		} else if (toLoad.contains(PoolType.DEPENDENTS)) {

			loadDependents(toLoad, complete);

		} else if (toLoad.contains(PoolType.DEPENDENTS_COUNT)) {

			loadDependentCount(toLoad, complete);

		} else {

			// Reached when only NONE is pending, since NONE has no loader.
			complete.run();

		}

	}

	/**
	 * GETs the client journey and copies its fields into the journey variables with dirty=false.
	 * It then moves to the next pending load, or to complete. A failed request skips the copy, so
	 * those variables stay unloaded.
	 */
	private void loadJourney(final HashSet<PoolType> toLoad, final Runnable complete) {

		String path = "work-orders/" + workOrderID + "/client-journey";
		Network.shared.request("GET", path, true, false, new Network.Callback() {

			public void success(int statusCode, Object data) {

				// The response data is assumed to be a JSONObject; another type would fail the
				// cast.
				ClientJourney clientJourney = new ClientJourney((JSONObject) data);

				setVariable("journey.client_from_location", clientJourney.getOriginCity(), false);
				setVariable("journey.client_destination", clientJourney.getDestinationCity(), false);
				setVariable("journey.destination_date", clientJourney.getDestinationDate(), false);
				setVariable("journey.permanent_housing_date", clientJourney.getPermanentHousingDate(), false);
				setVariable("journey.start_date", clientJourney.getStartDate(), false);
				setVariable("journey.total_adults", clientJourney.getAdults(), false);
				setVariable("journey.total_children", clientJourney.getChildren(), false);
				setVariable("journey.total_dogs", clientJourney.getDogs(), false);
				setVariable("journey.total_cats", clientJourney.getCats(), false);
				setVariable("journey.housing_status", clientJourney.getHousingStatus(), false);
				// The journey notes fill the editable workorder.note variable and are also kept as
				// the base text for saves.
				setVariable("workorder.note", clientJourney.getNotes(), false);

				clientJourneyNotes = clientJourney.getNotes();

				if (toLoad.contains(PoolType.DEPENDENTS)) {

					loadDependents(toLoad, complete);

				} else if (toLoad.contains(PoolType.DEPENDENTS_COUNT)) {

					loadDependentCount(toLoad, complete);

				} else {

					complete.run();

				}

			}

			// A failure still continues the chain so complete is reached.
			public void failure(NetworkError error) {

				if (toLoad.contains(PoolType.DEPENDENTS)) {

					loadDependents(toLoad, complete);

				} else if (toLoad.contains(PoolType.DEPENDENTS_COUNT)) {

					loadDependentCount(toLoad, complete);

				} else {

					complete.run();

				}

			}

		});

	}

	/**
	 * GETs the family size and stores the adult and child totals. These stay unloaded, then the
	 * chain moves on to the dependents count if pending, or to complete, even on failure.
	 */
	private void loadDependents(final HashSet<PoolType> toLoad, final Runnable complete) {

		String path = "work-orders/" + workOrderID + "/family-size";
		Network.shared.request("GET", path, true, false, new Network.Callback() {

			public void success(int statusCode, Object data) {

				FamilySize familySize = new FamilySize((JSONObject) data);

				setVariable("dependents.total_adults", familySize.adults, false, false);
				setVariable("dependents.total_children", familySize.children, false, false);

				if (toLoad.contains(PoolType.DEPENDENTS_COUNT)) {

					loadDependentCount(toLoad, complete);

				} else {

					complete.run();

				}

			}

			public void failure(NetworkError error) {

				if (toLoad.contains(PoolType.DEPENDENTS_COUNT)) {

					loadDependentCount(toLoad, complete);

				} else {

					complete.run();

				}

			}

		});

	}

	/**
	 * GETs the dependents list and counts each entry by relationship. An entry counts as a child
	 * when its relationship equals "child" in any case, and as an adult otherwise. For example,
	 * Child, spouse and CHILD give 2 children, 1 adult and 3 in total.
	 */
	private void loadDependentCount(final HashSet<PoolType> toLoad, final Runnable complete) {

		String path = "work-orders/" + workOrderID + "/dependents";

		Network.shared.request("GET", path, true, false, new Network.Callback() {

			public void success(int statusCode, Object data) {

				Dependents dependents     = new Dependents((JSONObject) data);
				int        adults         = 0;
				int        children       = 0;
				int        total          = 0;

				for (Dependent dependent : dependents.dependents) {

					if (dependent.relationship.equalsIgnoreCase("child")) {

						children++;

					} else {

						adults++;

					}

				}

				total = adults + children;

				// Stored with setInitialized=false, so these counts are fetched again on each
				// preflight that asks for them.
				setVariable("dependents.count_adults", adults, false, false);
				setVariable("dependents.count_children", children, false, false);
				setVariable("dependents.count_total", total, false, false);

				// This is the last link of the chain; success and failure both end by running
				// complete.
				complete.run();

			}

			public void failure(NetworkError error) {

				complete.run();

			}

		});

	}

	/**
	 * Runs the profile save and then the journey save, and calls callback once the journey step
	 * ends.
	 */
	public void save(Runnable callback) {

		saveUserProfile(callback);

	}

	/**
	 * Reads the five user variables, puts those that are dirty into a PATCH body for "users/<id>"
	 * and then moves to saveJourney. An empty body skips the request.
	 */
	private void saveUserProfile(final Runnable callback) {

		String  citizenship     = (String) valueOfVariable("user.citizenship");
		String  dualCitizenship = (String) valueOfVariable("user.dual_citizenship");
		Boolean usResident      = (Boolean) valueOfVariable("user.us_permanent_resident");
		String  gender          = (String) valueOfVariable("user.gender");
		Object  tempValue       = valueOfVariable("user.marital_status");
		// Defaults to "Other" when the value is unset, is an empty list or is some other type; a
		// non-empty list uses its first element.
		String  maritalStatus   = "Other";

		if (tempValue != null) {

			if (tempValue instanceof String) {

				maritalStatus = (String) tempValue;

			} else if (tempValue instanceof ArrayList) {

				ArrayList<String> array = (ArrayList<String>) tempValue;

				if (!array.isEmpty()) {

					maritalStatus = array.get(0);

				}

			}

		}

		// Each field is added only when dirty and its flag is cleared as soon as it is placed in
		// the body, before the request is known to succeed; a failed PATCH marks those fields
		// dirty again so later saves resend them.
		try {

			final JSONObject body = new JSONObject();

			if (isDirty("user.citizenship")) {

				body.put("citizenship", citizenship);
				clearDirty("user.citizenship");

			}
			if (isDirty("user.dual_citizenship")) {

				body.put("dual_citizenship", dualCitizenship);
				clearDirty("user.dual_citizenship");

			}
			if (isDirty("user.us_permanent_resident")) {

				body.put("us_permanent_resident", usResident);
				clearDirty("user.us_permanent_resident");

			}
			if (isDirty("user.gender")) {

				body.put("gender", gender);
				clearDirty("user.gender");

			}
			if (isDirty("user.marital_status")) {

				body.put("marital_status", maritalStatus);
				clearDirty("user.marital_status");

			}

			// Sends only when at least one user field was dirty.
			if (body.length() > 0) {

				String path = "users/" + userProfileID;

				Network.shared.request("PATCH", path, true, body, new Network.Callback() {

					public void success(int statusCode, Object data) {

						// Refreshes the shared profile store before the journey save starts.
						ProfileStore.shared.refreshUserData();

						saveJourney(callback);

					}

					public void failure(NetworkError error) {

						// saveJourney builds its body before the flags below are set again, so
						// these user fields are not listed in that journey's notes.
						saveJourney(callback);

						if (body.has("citizenship")) variables.get("user.citizenship").setDirty();
						if (body.has("dual_citizenship")) variables.get("user.dual_citizenship").setDirty();
						if (body.has("us_permanent_resident")) variables.get("user.us_permanent_resident").setDirty();
						if (body.has("gender")) variables.get("user.gender").setDirty();
						if (body.has("marital_status")) variables.get("user.marital_status").setDirty();

					}

				});

			} else {

				saveJourney(callback);

			}

		} catch (Exception ignored) {

			// Any exception while building the body still moves on to the journey save.
			saveJourney(callback);

		}

	}


	/**
	 * PATCHes the client journey with the JSON of each dirty "journey." variable and a notes text
	 * that adds every dirty variable to the stored notes. The callback runs on success, on
	 * failure, on a JSON error and when nothing is dirty.
	 */
	private void saveJourney(final Runnable callback) {

		try {

			JSONObject        body          = new JSONObject();
			// Starts from the notes fetched at the last journey load, so new lines are added after
			// the server's text.
			StringBuilder     newNoteBuffer = new StringBuilder((clientJourneyNotes != null ? clientJourneyNotes : ""));
			boolean           updateJourney = false;
			boolean           updateNotes   = false;

			// HashMap iteration order is not fixed, so the order of body fields and note lines can
			// vary between saves.
			for (HashMap.Entry<String, Instance> entry : variables.entrySet()) {

				Instance var = entry.getValue();

				if (!var.dirty) {

					continue;

				}

				// Any dirty variable, not only journey ones, causes the journey PATCH to be sent.
				updateJourney = true;

				if (entry.getKey().startsWith("journey.")) {

					// The text after the first dot becomes the body field, for example
					// "journey.total_adults" becomes "total_adults".
					String   name  = entry.getKey().substring(entry.getKey().indexOf('.') + 1);
					Object   json  = var.getJSONValue();

					if (json != null) {

						body.put(name, json);

					}

					// The flag is cleared even when a null JSON value kept the field out of the
					// body.
					var.clearDirty();

				} else if (entry.getKey().equalsIgnoreCase("workorder.note")) {

					// Edited notes that differ from the fetched text are added after a blank line
					// rather than replacing it.
					String newNote = entry.getValue().toString();

					if (!newNote.equals(clientJourneyNotes)) {

						newNoteBuffer.append("\n\n");
						newNoteBuffer.append(newNote);
						updateNotes = true;

					}

				}

			}

			// Journey flags were cleared in the loop above. Each variable still dirty here adds a
			// "name: value" line using its readable name. For example, stored notes "A" and one
			// dirty variable with the readable name Pets and the value "yes" give "A\nPets:
			// yes\n".
			for (HashMap.Entry<String, Instance> entry : variables.entrySet()) {
				Instance var = entry.getValue();

				if (!var.dirty) {

					continue;

				}

				updateJourney = true;
				updateNotes = true;

				newNoteBuffer.append("\n");

				if (var.type != null) {

					newNoteBuffer.append(var.type.getReadableName());

				} else {

					newNoteBuffer.append(entry.getKey());

				}

				newNoteBuffer.append(": ");
				// An unset value appears as an empty string after the colon.
				newNoteBuffer.append(valueOfVariableAsString(entry.getKey()));
			}

			// The notes field is sent only when a line was added, and always ends with a newline.
			if (updateNotes) {

				newNoteBuffer.append("\n");
				body.put("notes", newNoteBuffer.toString());

			}

			if (updateJourney) {

				// The work order id is added to the body as well as being in the path.
				body.put("work_order_id", workOrderID);
				String path = "work-orders/" + workOrderID + "/client-journey";

				Network.shared.request("PATCH", path, true, body, new Network.Callback() {

					public void success(int statusCode, Object data) {

						callback.run();

					}

					// A failed PATCH still calls the callback, and the journey flags cleared above
					// stay cleared.
					public void failure(NetworkError error) {

						callback.run();

					}

				});

			} else {

				callback.run();

			}

		} catch (JSONException e) {

			// A JSONException from building the body ends the save without a request, but the
			// callback still runs.
			callback.run();

		}

	}

}
