/*
 * Turns one chat message, given as a Hashtable parsed from JSON, into typed fields and nested card
 * objects, and turns it back into a map or JSON string. The constructor reads each known key.
 * Nested maps become the inner InputCard, DisplayCard, CardData and HandoffConfig objects, each
 * with its own constructor and toMap pair, and the outer toMap calls those to rebuild the whole
 * message. getViewType picks an integer view type from whichever card is present, checking them in
 * a fixed order. InputValidator checks a typed value against the format named in a display card's
 * validate map. Fields are set only in the constructors, and there are no setters.
 */
package app.model;

import app.dialcode.ChatUtils;
import app.dialcode.LengthRuleTable;
import json.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The card classes below are inner, non-static classes, so each instance belongs to the
 * ChatMessage2 whose constructor built it.
 */
public class ChatMessage2 {

    /**
     * Set only when the map has input_card; getViewType looks at it before any other card.
     */
    private InputCard inputCard;
    /**
     * Consulted by getViewType only when there is no input card, or its type is null.
     */
    private DisplayCard displayCard;
    /**
     * The list object held by the map, kept as is; its elements are never converted.
     */
    private ArrayList suggestions;
    private boolean handOff;
    private HandoffConfig handoffConfig;
    /**
     * Built only when card_data holds a Hashtable, so it stays null for a missing or non-map
     * value.
     */
    private CardData cardData;
    private int typingDelay;
    private boolean skippable;
    private boolean formMsg;
    /**
     * A non-null value is what makes isActionMessage return true.
     */
    private String action;
    private ArrayList campaignSuggestions;
    private boolean hideInput;
    /**
     * The last thing getViewType checks, and only when no card is present.
     */
    private String resourceType,id,title,behaviour;
    private boolean allowTyping;
    /**
     * Raw maps, written back by toMap as the same objects.
     */
    private Hashtable creator,lastModifier,operationUser;
    /**
     * Stay 0 when their keys are absent, and toMap still writes them, as 0.
     */
    private long createdTime,lastModifiedTime;
    /**
     * Kept as whatever object the map held, with no string conversion, unlike icon and text.
     */
    private Object info;
    private String icon, skipLabel, text;


    /**
     * Reads each known key from obj; unknown keys are ignored, and a missing key leaves its field
     * at the Java default (null, false or 0). obj must be non-null because every step calls
     * containsKey or get on it.
     */
    public ChatMessage2(Hashtable obj) {
        // A present input_card value is cast to Hashtable, so it has to be a map.
        if (obj.containsKey("input_card")) {
            this.inputCard = new InputCard((Hashtable) obj.get("input_card"));
        }
        if (obj.containsKey("display_card")) {
            this.displayCard = new DisplayCard((Hashtable) obj.get("display_card"));
        }
        // No containsKey guard is needed here, because Hashtable.get returns null for an absent
        // key and the field simply stays null.
        this.suggestions = (ArrayList) obj.get("suggestions");
        if (obj.containsKey("hand_off")) {
            // hand_off and skippable are cast straight to Boolean, while form_msg, hide_input and
            // allow_typing go through ChatUtils.asBoolean.
            this.handOff = (Boolean) obj.get("hand_off");
        }
        if (obj.containsKey("handoff_config")) {
            this.handoffConfig = new HandoffConfig((Hashtable) obj.get("handoff_config"));
        }
        // An instanceof test rather than containsKey, so a card_data that is null or of another
        // type is skipped instead of cast.
        if (obj.get("card_data") instanceof Hashtable) {
            this.cardData = new CardData((Hashtable) obj.get("card_data"));
        }
        // Runs whether or not typing_delay is present, so the result for a missing key is whatever
        // ChatUtils.asInt returns for null.
        this.typingDelay = ChatUtils.asInt(obj.get("typing_delay"));
        if (obj.containsKey("skippable")) {
            this.skippable = (Boolean) obj.get("skippable");
        }

        this.formMsg = ChatUtils.asBoolean(obj.get("form_msg"));
        if (obj.containsKey("action")) {
            this.action = (String) obj.get("action");
        }
        this.campaignSuggestions = (ArrayList) obj.get("campaign_suggestions");
        this.hideInput = ChatUtils.asBoolean(obj.get("hide_input"));
        // String fields go through ChatUtils.asString rather than a cast, unlike action above.
        if (obj.containsKey("resource_type")) {
            this.resourceType = ChatUtils.asString(obj.get("resource_type"));
        }
        if (obj.containsKey("creator")) {
            this.creator = (Hashtable) obj.get("creator");
        }
        if (obj.containsKey("last_modifier")) {
            this.lastModifier = (Hashtable) obj.get("last_modifier");
        }
        if (obj.containsKey("title")) {
            this.title = ChatUtils.asString(obj.get("title"));
        }
        if (obj.containsKey("id")) {
            this.id = ChatUtils.asString(obj.get("id"));
        }
        if (obj.containsKey("behaviour")) {
            this.behaviour = ChatUtils.asString(obj.get("behaviour"));
        }
        if (obj.containsKey("operation_user")) {
            this.operationUser = (Hashtable) obj.get("operation_user");
        }
        if (obj.containsKey("last_modified_time")) {
            // Converted through ChatUtils.asLong; without the key the time stays 0.
            this.lastModifiedTime = ChatUtils.asLong(obj.get("last_modified_time"));
        }
        if (obj.containsKey("created_time")) {
            this.createdTime = ChatUtils.asLong(obj.get("created_time"));
        }
         if (obj.containsKey("allow_typing")) {
            this.allowTyping = ChatUtils.asBoolean(obj.get("allow_typing"));
        }
        // A system line shown above the message, the sender's icon, and the skip button's text.
        this.info = obj.get("info");
        // Read unconditionally, so each of these three gets ChatUtils.asString of null when its
        // key is missing.
        this.icon = ChatUtils.asString(obj.get("icon"));
        this.skipLabel = ChatUtils.asString(obj.get("skip_label"));
        this.text = ChatUtils.asString(obj.get("text"));
    }

    /**
     * Rebuilds a map with the same keys the constructor reads, so the JSON from toString can be
     * fed back into the constructor. Object fields are left out when null, but primitive fields
     * are always written. A message built from an empty map therefore comes back with hand_off,
     * skippable and allow_typing false, and with both times 0.
     */
    private Hashtable toMap() {
        Hashtable obj = new Hashtable();
        if (this.inputCard != null) {
            // Nested cards are serialized through their own toMap methods, which the outer class
            // can call even where they are private.
            obj.put("input_card", this.inputCard.toMap());
        }
        if (this.displayCard != null) {
            obj.put("display_card", this.displayCard.toMap());
        }
        if (this.cardData != null) {
            obj.put("card_data", this.cardData.toMap());
        }
        if (this.suggestions != null) {
            // The same list object is stored, so changing the returned map's list also changes
            // this message's suggestions.
            obj.put("suggestions", this.suggestions);
        }
        if (this.handoffConfig != null) {
            obj.put("handoff_config", this.handoffConfig.toMap());
        }
        if (this.action != null) {
            obj.put("action", this.action);
        }
        // Written even when the input had no hand_off, as false.
        obj.put("hand_off", this.handOff);
        obj.put("typing_delay", this.typingDelay);
        obj.put("skippable", this.skippable);
        obj.put("form_msg", this.formMsg);
        if (this.campaignSuggestions != null) {
            obj.put("campaign_suggestions", this.campaignSuggestions);
        }
        obj.put("hide_input", this.hideInput);
        if (this.resourceType != null) {
            obj.put("resource_type", this.resourceType);
        }
        if (this.id != null) {
            obj.put("id", this.id);
        }
        if (this.title != null) {
            obj.put("title", this.title);
        }
        if (this.creator != null) {
            obj.put("creator", this.creator);
        }
        if (this.lastModifier != null) {
            obj.put("last_modifier", this.lastModifier);
        }
        if (this.behaviour != null) {
            obj.put("behaviour", this.behaviour);
        }
        obj.put("allow_typing", this.allowTyping);
        if (this.operationUser != null) {
            obj.put("operation_user", this.operationUser);
        }
        // Both times are always present in the output, as 0 when the input lacked them.
        obj.put("created_time", this.createdTime);
        obj.put("last_modified_time", this.lastModifiedTime);
        if (this.info != null) {
            // info goes back as the same object that was read, whatever its type.
            obj.put("info", this.info);
        }
        if (this.icon != null) {
            obj.put("icon", this.icon);
        }
        if (this.skipLabel != null) {
            obj.put("skip_label", this.skipLabel);
        }
        if (this.text != null) {
            obj.put("text", this.text);
        }
        
        return obj;
    }

    

    public String getAction() {
        return action;
    }

    public String getBehaviour() {
        return behaviour;
    }

    public ArrayList getCampaignSuggestions() {
        return campaignSuggestions;
    }

    public CardData getCardData() {
        return cardData;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns the stored map itself, so changes to it show up in toMap and toString.
     */
    public Hashtable getCreator() {
        return creator;
    }

    public DisplayCard getDisplayCard() {
        return displayCard;
    }

    public HandoffConfig getHandoffConfig() {
        return handoffConfig;
    }

    public InputCard getInputCard() {
        return inputCard;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Hashtable getLastModifier() {
        return lastModifier;
    }

    public int getTypingDelay() {
        return typingDelay;
    }

    // Maps the card type of this message to a view type; falls back to the given one.
    public int getViewType(int viewType) {
        // The input card is checked first, case-insensitively; "SELECT" and "select" both give 9.
        // An input card with an unlisted type, such as "text", ends the chain and returns the
        // argument, without checking a display card that may also be present.
        if (inputCard != null && inputCard.getType() != null) {
            if ("select".equalsIgnoreCase(inputCard.getType())) {
                return 9;
            } else if ("multiple-select".equalsIgnoreCase(inputCard.getType())) {
                return 13;
            } else if ("happiness-rating".equalsIgnoreCase(inputCard.getType())) {
                return 11;
            } else if ("like".equalsIgnoreCase(inputCard.getType())) {
                return 12;
            } else if ("calendar".equalsIgnoreCase(inputCard.getType())) {
                return 14;
            } else if ("timeslots".equalsIgnoreCase(inputCard.getType())) {
                return 17;
            } else if ("date-timeslots".equalsIgnoreCase(inputCard.getType())) {
                return 18;
            } else if ("range-calendar".equalsIgnoreCase(inputCard.getType())) {
                return 16;
            } else if ("slider".equalsIgnoreCase(inputCard.getType())) {
                return 20;
            }else if ("range-slider".equalsIgnoreCase(inputCard.getType())) {
                return 21;
            } else if ("star-rating".equalsIgnoreCase(inputCard.getType())) {
                return 15;
            } else if ("location".equalsIgnoreCase(inputCard.getType())) {
                return 19;
            } else if ("name".equalsIgnoreCase(inputCard.getType())) {
                return 27;
            } else if ("email".equalsIgnoreCase(inputCard.getType())) {
                return 28;
            } else if ("tel".equalsIgnoreCase(inputCard.getType())) {
                return 29;
            } else if ("url".equalsIgnoreCase(inputCard.getType())) {
                return 30;
            } else if ("drop-down".equalsIgnoreCase(inputCard.getType())) {
                return 34;
            } else if ("password".equalsIgnoreCase(inputCard.getType())) {
                return 36;
            }
        } else if (displayCard != null) {
            // Reached only when there is no input card, or its type is null.
            if (displayCard.getType() != null) {
                if ("links".equalsIgnoreCase(displayCard.getType())) {
                    return 10;
                } else if ("articles".equalsIgnoreCase(displayCard.getType())) {
                    return 22;
                } else if ("images".equalsIgnoreCase(displayCard.getType())) {
                    return 8;
                } else if ("single-product".equalsIgnoreCase(displayCard.getType())) {
                    return 32;
                } else if ("multiple-product".equalsIgnoreCase(displayCard.getType())) {
                    return 33;
                } else if ("suggestions".equalsIgnoreCase(displayCard.getType())) {
                    return 35;
                }else if ("video".equalsIgnoreCase(displayCard.getType())) {
                    return 39;
                }
                
            } else {
                // A display card with no type but with an image gets 8, the same value as an
                // "images" card.
                if (displayCard.getImage() != null) {
                    return 8;
                }
            }
        } else if (cardData != null) {
            // Reached only when neither an input card nor a display card is present; any type
            // other than "location" falls through to the argument.
            if (cardData.getType().equals("location")) {
                return 24;
            }
        } else if (resourceType != null) {
            // Any non-null resourceType gives 37, but only for a message with no cards at all.
            return 37;
        }
        // Example: a message that carries only text returns the viewType passed in, unchanged.
        return viewType;
    }

    public Object getInfo() {
        return info;
    }

    public String getIcon() {
        return icon;
    }

    public String getSkipLabel() {
        return skipLabel;
    }

    /** Text the message's meta carries besides the message itself (e.g. an answered card's value). */
    public String getText() {
        return text;
    }

    /** A message that asks the visitor to act (pick a department or a choice). */
    public boolean isActionMessage() {
        return action != null;
    }

    public Hashtable getOperationUser() {
        return operationUser;
    }

  
    /**
     * Type is converted through ChatUtils.asString. Value keeps whatever object the map held.
     */
    public class CardData {

        private String type;
        private Object value;

        public CardData(Hashtable obj) {
            this.type = ChatUtils.asString(obj.get("type"));
            this.value = obj.get("value");
        }

        /**
         * Omits a null type or value, so a card_data map with neither key comes back as an empty
         * map.
         */
        private Hashtable toMap() {
            Hashtable obj = new Hashtable();
            if (type != null) {
                obj.put("type", this.type);
            }
            if (value != null) {
                obj.put("value", this.value);
            }
            return obj;
        }

        public String getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }

    }

    /**
     * Fields of an input card, read with direct casts, so each present value must already have the
     * cast type; toMap writes the same keys back.
     */
    public class InputCard {

        private String type, selectLabel, from, to, label, lat, lng, placeholder, value, format, timeformat, radius;
        /**
         * All three flags are false when their keys are absent.
         */
        private boolean multiple = false, tz, time;
        private ArrayList options, error, slots, values;
        /**
         * All three are 0 when absent, and toMap treats 0 as absent, so an explicit 0 in the input
         * is dropped on output.
         */
        private int level, maxSelection, minSelection;
        /**
         * Holds slots when the map gives them as a Hashtable; the constructor sets at most one of
         * slots and slotsMap.
         */
        private Hashtable slotsMap;

        public InputCard(Hashtable obj) {
            // A missing type leaves null, which makes getViewType skip the input-card branch.
            this.type = (String) obj.get("type");
            this.options = (ArrayList) obj.get("options");
            if (obj.containsKey("level")) {
                // Cast to Integer, so a present level has to be an Integer object, not a Long or a
                // String.
                this.level = (Integer) obj.get("level");
            }
            if (obj.containsKey("max_selection")) {
                this.maxSelection = (Integer) obj.get("max_selection");
            }
            if (obj.containsKey("min_selection")) {
                this.minSelection = (Integer) obj.get("min_selection");
            }
            if (obj.containsKey("time")) {
                this.time = (Boolean) obj.get("time");
            }
            if (obj.containsKey("tz")) {
                // tz goes through ChatUtils.asBoolean, while time and multiple are cast directly.
                this.tz = ChatUtils.asBoolean(obj.get("tz"));
            }
            this.to = (String) obj.get("to");
            this.from = (String) obj.get("from");
            this.format = (String) obj.get("format");
            this.timeformat = (String) obj.get("timeformat");
            // slots may be a list or a map; a value of any other type leaves both slots and
            // slotsMap null.
            Object slotsObj = obj.get("slots");
            if (slotsObj instanceof ArrayList) {
                this.slots = (ArrayList) slotsObj;
            } else if (slotsObj instanceof Hashtable) {
                this.slotsMap = (Hashtable) slotsObj;
            }
            this.values = (ArrayList) obj.get("values");
            this.label = (String) obj.get("label");
            this.radius = (String) obj.get("radius");
            this.lat = (String) obj.get("lat");
            this.lng = (String) obj.get("lng");
            this.placeholder = (String) obj.get("placeholder");
            this.error = (ArrayList) obj.get("error");
            this.value = (String) obj.get("value");
            if (obj.containsKey("multiple")) {
                this.multiple = (Boolean) obj.get("multiple");
            }
            if (obj.containsKey("select_label")) {
                this.selectLabel = (String) obj.get("select_label");
            }
        }

      

        public Hashtable getSlotsMap() {
            return slotsMap;
        }

        public ArrayList getError() {
            return error;
        }

        public String getFormat() {
            return format;
        }

        public String getFrom() {
            return from;
        }

        public String getLabel() {
            return label;
        }

        public String getLat() {
            return lat;
        }

        public int getLevel() {
            return level;
        }

        public String getLng() {
            return lng;
        }

        public int getMaxSelection() {
            return maxSelection;
        }

        public int getMinSelection() {
            return minSelection;
        }



        public ArrayList getOptions() {
            return options;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getRadius() {
            return radius;
        }

        public String getSelectLabel() {
            return selectLabel;
        }

        public ArrayList getSlots() {
            return slots;
        }

        public String getTimeformat() {
            return timeformat;
        }

        public String getTo() {
            return to;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public ArrayList getValues() {
            return values;
        }

        @Override
        public String toString() {
            // JSON of this card alone, built from toMap.
            return JsonParser.toJson(this.toMap());
        }

        public boolean isMultiple() {
            return multiple;
        }

        public boolean isTime() {
            return time;
        }

        public boolean isTz() {
            return tz;
        }

        /**
         * Package-private, so code in app.model can serialize an input card on its own.
         */
        Hashtable toMap() {
            Hashtable obj = new Hashtable();
            if (this.type != null) {
                obj.put("type", this.type);
            }
            if (this.options != null) {
                obj.put("options", this.options);
            }
            if (this.level != 0) {
                obj.put("level", this.level);
            }
            if (this.maxSelection != 0) {
                obj.put("max_selection", this.maxSelection);
            }
            if (this.minSelection != 0) {
                obj.put("min_selection", this.minSelection);
            }
            // time, tz and multiple are always written, even when the input lacked them.
            obj.put("time", this.time);
            obj.put("tz", this.tz);
            if (this.from != null) {
                obj.put("from", this.from);
            }
            if (this.to != null) {
                obj.put("to", this.to);
            }
            if (this.format != null) {
                obj.put("format", this.format);
            }
            if (this.timeformat != null) {
                obj.put("timeformat", this.timeformat);
            }
            if (this.slots != null) {
                obj.put("slots", this.slots);
            }
            // Shares the "slots" key with the list; the constructor sets at most one of the two
            // fields, so the output keeps the shape that came in.
            if (this.slotsMap != null) {
                obj.put("slots", this.slotsMap);
            }
            if (this.values != null) {
                obj.put("values", this.values);
            }
            if (this.label != null) {
                obj.put("label", this.label);
            }
            if (this.radius != null) {
                obj.put("radius", this.radius);
            }
            if (this.lat != null) {
                obj.put("lat", this.lat);
            }
            if (this.lng != null) {
                obj.put("lng", this.lng);
            }
            if (this.placeholder != null) {
                obj.put("placeholder", this.placeholder);
            }
            if (this.error != null) {
                obj.put("error", this.error);
            }
            if (this.value != null) {
                obj.put("value", this.value);
            }
            obj.put("multiple", this.multiple);
            if (this.selectLabel != null) {
                obj.put("select_label", this.selectLabel);
            }

            return obj;
        }

    }

    public class DisplayCard {

        /**
         * title and subtitle are filled only for single-product cards, as the constructor shows.
         */
        private String image, imagePosition, type, description, title,url;
        private ArrayList links, articles, elements, actions, phrases;
        private InputValidator validate;
        private Hashtable linkInfo;
        private boolean hideLabel;
        private String subtitle;
        private Hashtable data;
        private ArrayList options;

        /**
         * Package-private, so only code in app.model can build a display card directly.
         */
        DisplayCard(Hashtable obj) {
            this.image = (String) obj.get("image");
            this.imagePosition = (String) obj.get("image_position");
            this.type = (String) obj.get("type");
            this.links = (ArrayList) obj.get("links");
            this.description = (String) obj.get("description");
            this.articles = (ArrayList) obj.get("articles");
            if (obj.containsKey("validate")) {
                this.validate = new InputValidator((Hashtable) obj.get("validate"));
            }
            this.hideLabel = ChatUtils.asBoolean(obj.get("hide_label"));
           
            // Case-insensitive; for any other type, title and subtitle stay null even when the map
            // has them.
            if (this.type != null && this.type.equalsIgnoreCase("single-product")) {
                this.title = (String) obj.get("title");
                this.subtitle = (String) obj.get("subtitle");
                this.elements = (ArrayList) obj.get("elements");
                this.actions = (ArrayList) obj.get("actions");
            }
            // multiple-product cards read elements but not title or subtitle.
            if (this.type != null && this.type.equalsIgnoreCase("multiple-product")) {
                this.elements = (ArrayList) obj.get("elements");
            }
            
             // Reads actions for every card type, whatever the branches above did.
             this.actions = (ArrayList) obj.get("actions");
            
            if (obj.containsKey("phrases")) {
                this.phrases = (ArrayList) obj.get("phrases");
            }
            
            if (obj.containsKey("url")) {
                this.url = ChatUtils.asString(obj.get("url"));
                
            }
             if (obj.containsKey("link_info")) {
                this.linkInfo = (Hashtable) obj.get("link_info");
                
            }
            // Media of image and video cards: url, thumbnail_url.
            this.data = obj.get("data") instanceof Hashtable ? (Hashtable) obj.get("data") : new Hashtable();
            // Chips of a "suggestions" card: [{text}].
            this.options = (ArrayList) obj.get("options");
        }

        public Hashtable getData() {
            return data;
        }

        public ArrayList getOptions() {
            return options;
        }

        public ArrayList getActions() {
            return actions;
        }

        public ArrayList getArticles() {
            return articles;
        }

        public String getDescription() {
            return description;
        }

        public ArrayList getElements() {
            return elements;
        }

        public String getImage() {
            return image;
        }

        public String getImagePosition() {
            return imagePosition;
        }

        public Hashtable getLinkInfo() {
            return linkInfo;
        }

        public ArrayList getLinks() {
            return links;
        }

        public ArrayList getPhrases() {
            return phrases;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public InputValidator getValidate() {
            return validate;
        }

        public boolean isHideLabel() {
            return hideLabel;
        }



        

        /**
         * hide_label is always written; the other keys appear only when set.
         */
        public Hashtable toMap() {
            Hashtable obj = new Hashtable();
            if (this.image != null) {
                obj.put("image", this.image);
            }
            if (this.imagePosition != null) {
                obj.put("image_position", this.imagePosition);
            }
            if (this.type != null) {
                obj.put("type", this.type);
            }
            if (this.links != null) {
                obj.put("links", this.links);
            }
            if (this.description != null) {
                obj.put("description", this.description);
            }
            if (this.articles != null) {
                obj.put("articles", this.articles);
            }
            if (this.validate != null) {
                obj.put("validate", this.validate.toMap());
            }
            
            obj.put("hide_label", this.hideLabel);
            if (this.title != null) {
                obj.put("title", this.title);
            }

            if (this.subtitle != null) {
                obj.put("subtitle", this.subtitle);
            }
            if (this.elements != null) {
                obj.put("elements", this.elements);
            }
            if (this.actions != null) {
                obj.put("actions", this.actions);
            }
             if (this.phrases != null) {
                obj.put("phrases", this.phrases);
            }
             if (this.url != null) {
                obj.put("url", this.url);
            }
            if(linkInfo != null){
                obj.put("link_info", this.linkInfo);
            }
            // An empty data map is left out, so a card read without data does not gain an empty
            // "data" key.
            if (!data.isEmpty()) {
                obj.put("data", this.data);
            }
            if (options != null) {
                obj.put("options", this.options);
            }

            return obj;
        }

    }

    /**
     * Holds the format and error message from a display card's validate map.
     */
    public class InputValidator {

        private String format, error;

        public InputValidator(Hashtable obj) {
            this.format = (String) obj.get("format");
            this.error = (String) obj.get("error");
        }

        private Hashtable toMap() {
            Hashtable obj = new Hashtable();
            if (this.format != null) {
                obj.put("format", this.format);
            }
            if (this.error != null) {
                obj.put("error", this.error);
            }
            return obj;
        }

        public String getError() {
            return error;
        }

        /**
         * Checks, in order, the named formats; then a numeric-length rule; then a plain length
         * rule. Any other format is accepted.
         */
        public boolean isValid(String value) {
          
            
            // A null format, or "name", accepts any value, including an empty one.
            if(this.format == null || this.format.equals("name") ) {
            return true;
            } 
             else if (format.equals("email")) {
                // Uses Android's built-in email pattern on the trimmed value; the whole string
                // must match.
                return android.util.Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
            } else if(format.equals("phoneno")){
            // Accepts an optional country code of one to three digits with an optional plus sign,
            // then groups of 3, 3 and 4 or 5 digits with optional separators and an optional "x"
            // extension, or else a bare run of 8 to 11 digits. matches() requires the whole
            // trimmed value to fit.
            String pattern = "((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))"; 
                java.util.regex.Pattern phonePattern = java.util.regex.Pattern
                        .compile(pattern);
                java.util.regex.Matcher matcher = phonePattern.matcher(value.trim());
            return matcher.matches();
            
            }else if(format.equals("number")){
            // Trimmed first, so spaces around the number do not make it fail.
            return ChatUtils.isNumeric(value.trim());
            
            } else if(format.equals("website")){
            // Android's built-in web URL pattern, matched against the trimmed value.
            return android.util.Patterns.WEB_URL.matcher(value.trim()).matches();
            
            }
            // Numeric value whose length lies in the range given by the format
            LengthRuleTable numericRules = new LengthRuleTable(LengthRuleTable.MIN_MAX_RULES);
            if (numericRules.matches(format)) {
                    String minMax = numericRules.group(1);
                    int minLength = 0;
                    int maxLength;
                    // Example: a group of "3-5" splits into a minimum of 3 and a maximum of 5.
                    if(minMax.contains("-")){
                    String[] minMaxArray = minMax.split("-");
                    minLength = ChatUtils.asInt(minMaxArray[0].trim());
                    maxLength = ChatUtils.asInt(minMaxArray[1].trim());
                    }
                    else{
                    // Example: a group of "10" gives a minimum of 0 and a maximum of 10.
                    maxLength = ChatUtils.asInt(minMax);
                    }
                    // Uses the value as given, not trimmed, so spaces count toward the length.
                    // Example with "4-6": "12345" passes, "123" is too short, and "12a45" fails
                    // the numeric test.
                    if(ChatUtils.isNumeric(value) && value.length() >= minLength && value.length() <= maxLength){
                        return true;
                    }
                    else{
                    return false;
                    }
                
            }
            // Any value whose length lies in the range given by the format
            LengthRuleTable lengthRules = new LengthRuleTable(LengthRuleTable.LENGTH_RULES);
            if (lengthRules.matches(format)) {
                String minMax = lengthRules.group(1);
                int minLength = 0;
                int maxLength;
                if(minMax.contains("-")){
                String[] minMaxArray = minMax.split("-");
                minLength = ChatUtils.asInt(minMaxArray[0].trim());
                maxLength = ChatUtils.asInt(minMaxArray[1].trim());
                }
                else{
                maxLength = ChatUtils.asInt(minMax);
                }

                // Only the length is checked here, so any characters pass. Example with "2-3":
                // "ab" passes and "abcd" fails.
                return value.length() >= minLength && value.length() <= maxLength;
            
            } else {
                // A format matched by neither the named cases nor either rule is accepted.
                return true;
            }

            

            
        }

    }

    /**
     * Text and acknowledgement used for a hand-off, both converted through ChatUtils.asString. toMap
     * leaves out whichever is null.
     */
    public class HandoffConfig {

        private String text, ack;

        public HandoffConfig(Hashtable obj) {
            this.text = ChatUtils.asString(obj.get("text"));
            this.ack = ChatUtils.asString(obj.get("ack"));
        }

        /**
         * Private, but the outer toMap can still call it because the class is nested.
         */
        private Hashtable toMap() {
            Hashtable obj = new Hashtable();
            if (this.text != null) {
                obj.put("text", this.text);
            }
            if (this.ack != null) {
                obj.put("ack", this.ack);
            }
            return obj;
        }

        public String getAck() {
            return ack;
        }

        public String getText() {
            return text;
        }


    }

    /**
     * @return the suggestions
     */
    public ArrayList getSuggestions() {
        return suggestions;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the formMsg
     */
    public boolean isFormMsg() {
        return formMsg;
    }

    public boolean isHandOff() {
        return handOff;
    }

    @Override
    public String toString() {
        // JSON of the whole message, built from toMap, including the nested cards.
        return JsonParser.toJson(this.toMap());
    }

    public boolean isHideInput() {
        return hideInput;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isAllowTyping() {
        return allowTyping;
    }
    

   

}
