package forms.sct.ui;

import oracle.forms.ui.VBean;

/**
 * Base class of this package's beans. What SButton uses of it (init, destroy, setProperty,
 * getProperty, dispatchCustomEvent and FOCUS_EVENT) comes from the runtime's VBean.
 */
public class SCanvasBg extends VBean
{
}
