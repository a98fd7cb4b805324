/*
 * Holds the configuration of a button-like control that can also act as a container of child
 * controls grouped into pages. The copy constructor takes every property from any Control, and
 * also the PDF frame when the source implements PdfControl. Child controls live in the pages list:
 * getControls flattens them, setControls and setControl replace them with one page, and
 * getControlByControlId searches them, descending into container and multiline-entry children. The
 * isControlContainer flag, set by setControl or copied from the source, makes isSharingEnabled
 * return false and lets getWrappedControl hand back the single child.
 */
package com.solrafen.norranex.config.controls;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.ui.view.Constraint;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NorranexButton implements Control, PdfControl {

	/**
	 * Kept apart from frame and returned through PdfControl; it is set only by setPdfFrame or by
	 * the copy constructor when the source is a PdfControl.
	 */
	private NorranexFrame pdfFrame;
	
	/**
	 * These three start as empty strings, so a button made with the no-arg constructor returns ""
	 * rather than null; setters and the copy constructor overwrite them with whatever they are
	 * given.
	 */
	private String title = "";
	private String label = "";
	private String imageUrl = "";
	private ControlView controlView = ControlView.BUTTON;
	/**
	 * Set to true by setControl; while true, isSharingEnabled reports false and getWrappedControl
	 * may return the single child.
	 */
	private boolean isControlContainer = false;
	private boolean isAutoMoveIfHidden = false;
	/**
	 * Each page holds its own control list; getControlByControlId locks on this list object, so
	 * setPages also changes the lock that later searches use.
	 */
	private List<NorranexPage> pages = new ArrayList<NorranexPage>();

	/**
	 * Gson reads and writes this field under the JSON key "frame".
	 */
	@SerializedName("frame")
	private NorranexFrame frame;
    private String controlId;
    private String tableInputId;
	private String customFontName;
	private String customFontStyle;
	private String name;
	private UserTypeSettings allowedUserTypes;
	private ControlType controlType;
	private String controlTypeConfig;
	private AdSettings adSettings;
    private Formula viewingFormula;
    private Formula enablingFormula;
    private ButtonTheme buttonTheme;
    private boolean isSharingEnabled;
    private String linkedControlId;

    /**
     * A plain int view type kept alongside the deprecated ControlView value; the two are stored
     * independently.
     */
    private int controlViewType;

    /**
     * Stays null until setConstraints, setControlType or the copy constructor assigns it.
     */
    private List<Constraint> constraints;

	public NorranexButton() {
	}

	/**
	 * The lists from getPages and getConstraints are stored as returned, not copied here. Sharing
	 * is read through the source's isSharingEnabled, so a NorranexButton source acting as a
	 * container passes on false even if its stored flag is true.
	 */
	public NorranexButton(Control button) {
		this.frame = button.getFrame();
		this.title = button.getTitle();
		this.label = button.getLabel();
		this.imageUrl = button.getImageUrl();
        this.controlId = button.getControlId();
        this.tableInputId = button.getTableInputId();
		this.customFontName = button.getCustomFontName();
		this.customFontStyle = button.getCustomFontStyle();
		this.name = button.getName();
		this.allowedUserTypes = button.getAllowedUserTypes();
		this.controlType = button.getControlType();
		this.controlTypeConfig = button.getControlTypeConfig();
		this.adSettings = button.getAdSettings();
		this.controlView = button.getControlView();
		this.viewingFormula = button.getViewingFormula();
		this.enablingFormula = button.getEnablingFormula();
        this.controlId = button.getControlId();
        this.tableInputId = button.getTableInputId();
        this.buttonTheme = button.getTheme();
        this.isSharingEnabled = button.isSharingEnabled();
        this.isAutoMoveIfHidden = button.isAutoMoveIfHidden();
        this.linkedControlId = button.getLinkedControlId();
        this.controlViewType = button.getControlViewType();
        this.isControlContainer = button.isControlContainer();
		this.pages = button.getPages();
		this.constraints = button.getConstraints();
		// Only PdfControl sources carry a PDF frame; for any other source pdfFrame stays null.
		if(button instanceof PdfControl){
			setPdfFrame(((PdfControl)button).getPdfFrame());
		}
	}

    public void setFrame(NorranexFrame norranexFrame) {
        this.frame = norranexFrame;
    }

    public NorranexFrame getFrame() {
        return frame;
    }
	
	@Override
    public NorranexFrame getPdfFrame() {
		return pdfFrame;
	}
	
	public void setPdfFrame(NorranexFrame pdfFrame) {
		this.pdfFrame = pdfFrame;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

    public String getControlId() {
        // A null id is reported as "", so callers comparing ids never receive null from this
        // getter.
        final String realId = controlId != null ? controlId : "";
        return realId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Takes 'controlId' from json if the value exists and is not blank,
     * otherwise generates a new unique id.
     *
     * @param jsonElement value of json field 'controlId', may be null.
     */
    public void setControlIdFromJson(JsonElement jsonElement) {
        // JSON null arrives as a JsonNull object rather than Java null, so both checks are needed
        // before reading the string.
        if (jsonElement != null && !jsonElement.isJsonNull() && StringUtils.isNotBlank(jsonElement.getAsString())) {
            controlId = jsonElement.getAsString();
        } else {
            controlId = Utils.guid();
        }
    }

	public void setCustomFontName(String customFontName) {
		this.customFontName = customFontName;
	}

	public String getCustomFontName() {
		return customFontName;
	}

	public String getCustomFontStyle() {
		return customFontStyle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserTypeSettings getAllowedUserTypes() {
		return this.allowedUserTypes;
	}

	public void setAllowedUserTypes(UserTypeSettings allowedUserTypes) {
		this.allowedUserTypes = allowedUserTypes;
	}

	@Override
	public ControlType getControlType() {
		return controlType;
	}

	/**
	 * Besides storing the type, this replaces any existing constraints with four new ones tying
	 * LEFT, TOP, WIDTH and HEIGHT to the same properties of "parent", each with 0 and 1.0 as the
	 * last arguments. Custom constraints must therefore be set after this call.
	 */
	public void setControlType(ControlType controlType) {
		this.controlType = controlType;
		final List<Constraint> constraints = new ArrayList<Constraint>();
		constraints.add(new Constraint(Constraint.ConstraintType.LEFT, "parent", Constraint.BindedProperty.LEFT, 0, 1.0));
		constraints.add(new Constraint(Constraint.ConstraintType.TOP, "parent", Constraint.BindedProperty.TOP, 0, 1.0));
		constraints.add(new Constraint(Constraint.ConstraintType.WIDTH, "parent", Constraint.BindedProperty.WIDTH, 0, 1.0));
		constraints.add(new Constraint(Constraint.ConstraintType.HEIGHT, "parent", Constraint.BindedProperty.HEIGHT, 0, 1.0));
		setConstraints(constraints);
	}

	@Override
	@Deprecated
	public List<Control> getControls() {
		// Concatenates the controls of every page in page order. Guava's toList returns an
		// immutable list, so callers cannot add to or remove from the result.
		return FluentIterable.from(pages).transformAndConcat(new Function<NorranexPage, Iterable<Control>>() {
			@Override
			public Iterable<Control> apply(NorranexPage input) {
				return input.getControls();
			}
		}).toList();
	}

	public void setControls(List<Control> controls) {
		// Discards all existing pages and installs exactly one page. The singleton list is
		// immutable, so pages cannot be appended to it afterwards.
		NorranexPage page = new NorranexPage();
		page.setControls(controls);
		setPages(Collections.singletonList(page));
	}

    /**
     * Wraps one control as the sole child of a single page and marks this button as a container,
     * which is the shape getWrappedControl checks for.
     */
    public void setControl(Control control) {
        List<Control> controls = new ArrayList<Control>();
        controls.add(control);
        setControls(controls);
        isControlContainer = true;
    }

	@Override
	public List<NorranexPage> getPages() {
		return pages;
	}
	
	public void setPages(List<NorranexPage> pages) {
		this.pages = pages;
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so a subclass prints, for example, "TableInput:
		// controlType=..., name='x'".
		return this.getClass().getSimpleName() + ": controlType=" + controlType + ", name='" + name + "'";
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public void setAdSettings(AdSettings adSettings) {
		this.adSettings = adSettings;
	}

	public String getControlTypeConfig() {
		return controlTypeConfig;
	}

	public void setControlTypeConfig(String controlTypeConfig) {
		this.controlTypeConfig = controlTypeConfig;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	@Deprecated
	public ControlView getControlView() {
		return controlView;
	}

    @Deprecated
	public void setControlView(ControlView controlView) {
		this.controlView = controlView;
	}

    public int getControlViewType() {
        return controlViewType;
    }

    public void setControlViewType(int controlViewType) {
        this.controlViewType = controlViewType;
    }

    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    public void setEnablingFormula(Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

	public Formula getViewingFormula() {
		return viewingFormula;
	}

	public void setViewingFormula(Formula viewingFormula) {
		this.viewingFormula = viewingFormula;
	}

	public String getTableInputId() {
		return tableInputId;
	}

	public void setTableInputId(String tableInputId) {
		this.tableInputId = tableInputId;
	}

    public void setSharingEnabled(boolean isSharingEnabled) {
        this.isSharingEnabled = isSharingEnabled;
    }

    public boolean isSharingEnabled() {
        // A container never reports sharing, whatever value setSharingEnabled stored.
        return !isControlContainer && isSharingEnabled;
    }

    public boolean isAutoMoveIfHidden() {
        return isAutoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean autoMoveIfHidden) {
        isAutoMoveIfHidden = autoMoveIfHidden;
    }

	@Override
	public com.solrafen.norranex.config.themes.ButtonTheme getTheme() {
		return buttonTheme;
	}

	@Override
	public Control getControlByControlId(String controlId) {
		// The argument is the receiver of equals, so it must not be null. Within a page, each
		// control is first compared by its own id and, failing that, searched recursively if it is
		// a ContainerControl or MultilineEntryInput; the result is null when nothing matches.
		Control matchedControl = null;
        synchronized (pages) {
            for (NorranexPage page : pages) {
                for (Control control : page.getControls()) {
                    if (controlId.equals(control.getControlId())) {
                        matchedControl = control;
                    }
                    if (matchedControl == null) {
                        // else check for tree depth structure
                        if (control instanceof ContainerControl || control instanceof MultilineEntryInput) {
                            matchedControl = control.getControlByControlId(controlId);
                        }
                    }
                    if (matchedControl != null) {
                        break;
                    }
                }

            }
        }
		return matchedControl;
	}

	@Override
	public List<Constraint> getConstraints() {
		return constraints;
	}

	public void setConstraints(List<Constraint> constraints) {
		this.constraints = constraints;
	}

	public void setTheme(ButtonTheme theme) {
		this.buttonTheme = theme;
	}

    @Override
    public boolean isControlContainer() {
        return isControlContainer;
    }

    @Override
    public Control getWrappedControl() {
        // return control only in case if this button is a control container of exactly 1 control
        if (isControlContainer && pages.size() == 1 && pages.get(0).getControls().size() == 1) {
            return pages.get(0).getControls().get(0);
        }
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }
}
