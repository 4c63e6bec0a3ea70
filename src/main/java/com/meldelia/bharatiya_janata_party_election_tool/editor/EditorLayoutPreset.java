package com.meldelia.bharatiya_janata_party_election_tool.editor;

import com.meldelia.boilerplate.utils.Size;

/**
 * Canvas shapes offered when a new editor is started. initEditor runs while the editor sizes its
 * root view, before any layer exists, so a preset only sets the canvas size.
 */
public enum EditorLayoutPreset {
    /**
     * Each ratio string must be one the editor accepts in setSelectedAspectRatio.
     */
    FULL(null), SQUARE("1:1"), PORTRAIT("3:4"), LANDSCAPE("4:3");

    /**
     * One of the editor's aspect ratios, or null for the whole available area.
     */
    private final String aspectRatio;

    EditorLayoutPreset(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void initEditor(Editor editor) {
        if (aspectRatio == null) {
            // FULL takes the root view's current width and height as the canvas size.
            editor.updateRootViewSize(new Size(editor.rootView.getWidth(), editor.rootView.getHeight()));
        } else {
            editor.setSelectedAspectRatio(aspectRatio);
        }
    }

    /**
     * The name shown in the layout picker, e.g. "1:1".
     */
    @Override
    public String toString() {
        // FULL shows "Full"; the others show their ratio string.
        return (aspectRatio == null) ? "Full" : aspectRatio;
    }
}
