/*
 * Models one inbox item parsed from a JSON object and passed between Android components as a
 * Parcelable. The JSON constructor reads each key, builds nested Conversation, Redeemable,
 * ServiceProvider, SKU and Action objects only when their JSON object is present, and recurses
 * into "items" for child entries. Each Parcel constructor must read values in exactly the order
 * its writeToParcel writes them; the nested classes follow the same pairing. The free-form options
 * object crosses a Parcel as JSON text and is parsed again on read.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.data.ColorIcon;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is final and set once by one of the two constructors; an absent JSON object or array
 * leaves the matching field null rather than empty.
 */
public class InboxItemResource implements Parcelable {

	public final int							id;
	public final Conversation					conversation;
	/**
	 * Child items built by recursing into this same constructor, so nesting depth follows the
	 * JSON.
	 */
	public final InboxItemResource[]			items;
	public final JSONObject						options;
	/**
	 * Defaults to 1, not 0, when "quantity" is missing or not numeric.
	 */
	public final int							quantity;
	public final String							referenceNumber;
	public final Redeemable 					redeemable;
	public final ServiceProvider				serviceProvider;
	public final SKU							sku;
	public final String							status, type, workOrderID;
	public final Action[]						actions;

	/**
	 * Holds only the conversation sid, read from the "sid" key.
	 */
	public static class Conversation implements Parcelable {

		public final String		sid;

		public Conversation(JSONObject json){
			sid = JSONUtils.getStringWithNull(json, "sid");
		}

        protected Conversation(Parcel in) {
            sid = in.readString();
        }

        public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
            @Override
            public Conversation createFromParcel(Parcel in) {
                return new Conversation(in);
            }

            @Override
            public Conversation[] newArray(int size) {
                return new Conversation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sid);
        }
    }

	/**
	 * Redemption details; expiresAt comes from the "expires_at" string passed through
	 * DateTimeUtils.parseISODateTime.
	 */
	public static class Redeemable implements Parcelable {

        public final Date       expiresAt;
        public final String     status;
        public final boolean    unique;
        public final String     value;

        public Redeemable(JSONObject json){
			this.expiresAt  = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(json, "expires_at"));
			this.status     = JSONUtils.getStringWithNull(json, "status");
			// optBoolean gives false when "unique" is missing.
			this.unique     = json.optBoolean("unique");
			this.value      = JSONUtils.getStringWithNull(json, "value");
		}


        /**
         * Reads status, unique, value, then the date, which is not declaration order but matches
         * writeToParcel; change both together.
         */
        protected Redeemable(Parcel in) {
            status = in.readString();
            unique = in.readByte() != 0;
            value = in.readString();
            long tmpDate = in.readLong();
            // 0 is the marker writeToParcel uses for a null date, so a date of exactly epoch
            // millisecond 0 comes back as null.
            expiresAt = tmpDate == 0 ? null : new Date(tmpDate);
        }

        public static final Creator<Redeemable> CREATOR = new Creator<Redeemable>() {
            @Override
            public Redeemable createFromParcel(Parcel in) {
                return new Redeemable(in);
            }

            @Override
            public Redeemable[] newArray(int size) {
                return new Redeemable[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(status);
            // The boolean is sent as a byte, 1 or 0, and the reader treats any non-zero byte as
            // true.
            dest.writeByte((byte) (unique ? 1 : 0));
            dest.writeString(value);
            dest.writeLong(expiresAt == null ? 0 : expiresAt.getTime());
        }
    }

	public static class ServiceProvider implements Parcelable {

        public final String     id, name;

        public ServiceProvider(JSONObject json){
			this.id         = JSONUtils.getStringWithNull(json,"id");
			this.name       = JSONUtils.getStringWithNull(json,"name");
		}

        protected ServiceProvider(Parcel in) {
            id = in.readString();
            name = in.readString();
        }

        public static final Creator<ServiceProvider> CREATOR = new Creator<ServiceProvider>() {
            @Override
            public ServiceProvider createFromParcel(Parcel in) {
                return new ServiceProvider(in);
            }

            @Override
            public ServiceProvider[] newArray(int size) {
                return new ServiceProvider[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
        }
    }

	/**
	 * Name and type are read from the "name" and "type" keys when built from JSON.
	 */
	public static class SKU implements Parcelable {

		/**
		 * The icon is always built from optJSONObject("icon"), which hands ColorIcon null when the
		 * key is missing; Action, by contrast, leaves its icon null.
		 */
		public final ColorIcon		icon;
		public final String			name, serviceProviderName, specialInstructions, type;

		public SKU(JSONObject json){
			this.icon				= new ColorIcon(json.optJSONObject("icon"));
			this.name				= JSONUtils.getStringWithNull(json,"name");
			this.serviceProviderName= JSONUtils.getStringWithNull(json,"service_provider_name");
			this.specialInstructions= JSONUtils.getStringWithNull(json,"special_instructions");
			this.type				= JSONUtils.getStringWithNull(json,"type");
		}

        protected SKU(Parcel in) {
            // readParcelable uses ColorIcon's class loader so the nested Parcelable can be
            // rebuilt; order matches writeToParcel.
            icon = in.readParcelable(ColorIcon.class.getClassLoader());
            name = in.readString();
            serviceProviderName = in.readString();
            specialInstructions = in.readString();
            type = in.readString();
        }

        public static final Creator<SKU> CREATOR = new Creator<SKU>() {
            @Override
            public SKU createFromParcel(Parcel in) {
                return new SKU(in);
            }

            @Override
            public SKU[] newArray(int size) {
                return new SKU[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(icon, flags);
            dest.writeString(name);
            dest.writeString(serviceProviderName);
            dest.writeString(specialInstructions);
            dest.writeString(type);
        }
    }

	/**
	 * An action with a type, heading, optional icon and a value lifted out of a nested "data"
	 * object.
	 */
	public static class Action implements Parcelable {

		public final String			type, heading, value;
		public final ColorIcon		icon;

		public Action(JSONObject json){
			this.type		= JSONUtils.getStringWithNull(json,"type");
			this.heading	= JSONUtils.getStringWithNull(json,"heading");

			JSONObject actionIcon = json.optJSONObject("icon");
			if(actionIcon != null) {
				this.icon = new ColorIcon(actionIcon);
            } else {
				this.icon = null;
            }

			// value is flattened from {"data": {"value": ...}}; it stays null if "data" is missing
			// or not an object.
			JSONObject actionData = json.optJSONObject("data");
			if(actionData != null) {
				this.value = JSONUtils.getStringWithNull(actionData, "value");
            } else {
				this.value = null;
            }
		}

        protected Action(Parcel in) {
            type = in.readString();
            heading = in.readString();
            // readParcelable restores null when writeToParcel wrote a null icon.
            icon = in.readParcelable(ColorIcon.class.getClassLoader());
            value = in.readString();
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(heading);
            dest.writeParcelable(icon, flags);
            dest.writeString(value);
        }
    }

	/**
	 * Absent or non-object sub-objects become null fields; arrays become null only when their key
	 * is missing.
	 */
	public InboxItemResource(JSONObject json){
		// optInt yields 0 when "id" is missing.
		this.id	= json.optInt("id");

		JSONObject conversation = json.optJSONObject("conversation");
		if(conversation != null) {
			this.conversation = new Conversation(conversation);
        } else {
			this.conversation = null;
        }

		JSONArray items	= json.optJSONArray("items");
		if(items != null){
			ArrayList<InboxItemResource> itemList = new ArrayList<>();
			int length = items.length();
			// Entries that are not JSON objects are skipped, so the child array can be shorter
			// than the JSON array; for example, [{...}, 5, {...}] gives two children.
			for(int ii = 0; ii < length; ii++){
				JSONObject item = items.optJSONObject(ii);
				if(item != null) {
					itemList.add(new InboxItemResource(item));
                }
			}
			this.items = itemList.toArray(new InboxItemResource[0]);
		} else {
			this.items = null;
        }

		// Kept as a raw JSONObject rather than a typed model.
		this.options				= json.optJSONObject("options");
		this.quantity				= json.optInt("quantity", 1);
		this.referenceNumber		= JSONUtils.getStringWithNull(json,"reference_number");

		JSONObject redeemable = json.optJSONObject("redeemable");
		if(redeemable != null) {
			this.redeemable = new Redeemable(redeemable);
        } else {
			this.redeemable = null;
        }

		JSONObject serviceProvider = json.optJSONObject("service_provider");
		if(serviceProvider != null) {
			this.serviceProvider = new ServiceProvider(serviceProvider);
        } else {
			this.serviceProvider = null;
        }

		JSONObject sku	= json.optJSONObject("sku");
		if(sku != null) {
			this.sku = new SKU(sku);
        } else {
			this.sku = null;
        }

		this.status		= JSONUtils.getStringWithNull(json,"status");
		this.type		= JSONUtils.getStringWithNull(json,"type");
		this.workOrderID= JSONUtils.getStringWithNull(json,"work_order_id");

		JSONArray actions = json.optJSONArray("actions");
		if(actions != null) {
			ArrayList<Action> actionList = new ArrayList<>();
			int length = actions.length();
			// Same rule as items: non-object entries are dropped, and an array with none gives an
			// empty, not null, actions array.
			for(int ii = 0; ii < length; ii++) {
				JSONObject action = actions.optJSONObject(ii);
				if(action != null) {
					actionList.add(new Action(action));
                }
			}
			this.actions = actionList.toArray(new Action[0]);
		} else {
			this.actions = null;
        }
	}

    /**
     * Reads in the exact order writeToParcel writes; redeemable sits before quantity on both
     * sides, and moving one side alone would misread every later value.
     */
    protected InboxItemResource(Parcel in) {
        id = in.readInt();
        conversation = in.readParcelable(Conversation.class.getClassLoader());
        // createTypedArray pairs with writeTypedArray and gives null back when a null array was
        // written.
        items = in.createTypedArray(InboxItemResource.CREATOR);
        // options is rebuilt from the text that writeToParcel produced with toString.
        options = JSONUtils.parseJSON(in.readString());
        redeemable = in.readParcelable(Redeemable.class.getClassLoader());
        quantity = in.readInt();
        referenceNumber = in.readString();
        serviceProvider = in.readParcelable(ServiceProvider.class.getClassLoader());
        sku = in.readParcelable(SKU.class.getClassLoader());
        status = in.readString();
        type = in.readString();
        workOrderID = in.readString();
        actions = in.createTypedArray(Action.CREATOR);
    }

    public static final Creator<InboxItemResource> CREATOR = new Creator<InboxItemResource>() {
        @Override
        public InboxItemResource createFromParcel(Parcel in) {
            return new InboxItemResource(in);
        }

        @Override
        public InboxItemResource[] newArray(int size) {
            return new InboxItemResource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(conversation, flags);
        dest.writeTypedArray(items, flags);
        // JSONObject is not Parcelable, so it travels as its string form, with null written as a
        // null string.
        dest.writeString(options == null ? null : options.toString());
        dest.writeParcelable(redeemable, flags);
        dest.writeInt(quantity);
        dest.writeString(referenceNumber);
        dest.writeParcelable(serviceProvider, flags);
        dest.writeParcelable(sku, flags);
        dest.writeString(status);
        dest.writeString(type);
        dest.writeString(workOrderID);
        // Actions are written last and must stay last to match the reading constructor.
        dest.writeTypedArray(actions, flags);
    }
}
