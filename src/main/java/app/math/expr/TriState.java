package app.math.expr;

/**
 * TriState: 3 Zustände:
 * <ul>
 *   <li>Yes</li>
 *   <li>No</li>
 *   <li>Undefined</li>
 * </ul>
 */
public enum TriState { Yes, No, Undefined }
