/*
 * Turns the schema's sections for one page id into widgets in build, routing each into an ordinary
 * list or an advanced list, each kept index-aligned with a parallel list of the section every
 * widget came from. layoutContent walks the ordinary list in order, placing pickers, option rows
 * (with a title header whenever the section changes) and tip cards. It then lays out the advanced
 * list inside one disclosure at the tail, with its own headers. The disclosure's open state is
 * written to the host store by its listener and read back from the store on every layout, so it
 * survives rebuilds.
 */
package dev.ixdevan.swinginglanterns.client.ui.pages;

import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.schema.SectionSpec;
import dev.ixdevan.swinginglanterns.client.ui.widget.Disclosure;
import dev.ixdevan.swinginglanterns.client.ui.widget.OptionRow;
import dev.ixdevan.swinginglanterns.client.ui.widget.PresetPicker;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared renderer for every ordinary options page: preset pickers, section headers, rows in
 * order, tips as cards, and one disclosure at the tail holding the page's advanced sections.
 */
public final class OptionsPage extends Page {
    private final List<Widget> blocks = new ArrayList<>();
    /**
     * Holds, at the same index as blocks, the section each widget came from; an OPTIONS section
     * adds one entry per option, so the same section repeats across consecutive indices.
     */
    private final List<SectionSpec> blockSections = new ArrayList<>();
    private final List<Widget> foldBlocks = new ArrayList<>();
    /**
     * Index-aligned with foldBlocks in the same way blockSections is with blocks.
     */
    private final List<SectionSpec> foldSections = new ArrayList<>();
    /**
     * Stays null when no section is advanced; every use checks for that.
     */
    private Disclosure fold;

    public OptionsPage(Page.Host host, PageId id) {
        super(host, id, true);
    }

    @Override
    protected void build(UiContext ctx) {
        for (SectionSpec section : host.schema().sections(id)) {
            // Both target lists are chosen from the same flag, so a widget and its section always
            // land at the same index of a matching pair.
            List<Widget> into = section.advanced() ? foldBlocks : blocks;
            List<SectionSpec> sections = section.advanced() ? foldSections : blockSections;
            switch (section.kind()) {
                case PRESETS -> {
                    into.add(makePicker(section));
                    sections.add(section);
                }
                case OPTIONS -> {
                    for (OptionSpec option : section.options()) {
                        into.add(makeRow(option));
                        sections.add(section);
                    }
                }
                case TIP -> {
                    into.add(new Page.TipCard(section.textKey()));
                    sections.add(section);
                }
                // Other kinds add to neither list, which keeps each pair the same length.
                default -> { }
            }
        }
        if (!foldBlocks.isEmpty()) {
            fold = new Disclosure();
            // The count comes from the schema's advancedCount for this page, not from the number
            // of widgets in the fold.
            fold.setCount(host.schema().advancedCount(id));
            fold.setListener((disclosure, open) -> host.store().setFoldOpen(id.foldKey(), open));
        }
    }

    /** The page's disclosure, or null when it has no advanced sections. */
    public Disclosure fold() {
        return fold;
    }

    @Override
    protected Disclosure foldOf(Widget row) {
        // Only widgets placed inside the disclosure report it; ordinary blocks and pages without a
        // fold get null.
        return fold != null && foldBlocks.contains(row) ? fold : null;
    }

    @Override
    protected void layoutContent(UiContext ctx, ScreenLayout layout, int x, int top, int width) {
        // Rebuilt on every layout, in the order widgets are placed below.
        focusTargets.clear();
        SectionSpec lastSection = null;
        for (int i = 0; i < blocks.size(); i++) {
            Widget block = blocks.get(i);
            SectionSpec section = blockSections.get(i);
            if (block instanceof PresetPicker picker) {
                addPicker(ctx, picker, layout, x, width);
            } else if (block instanceof OptionRow row) {
                // A header goes out only when the section differs from the previous block's and
                // has a title; a section with three options gives one header then three rows, and
                // pickers never get one.
                if (section != lastSection && section.titleKey() != null) addHeader(section.titleKey(), x, width, true);
                addRow(row, ctx, x, width);
            } else if (block instanceof Page.TipCard tip) {
                tip.layout(ctx, x, nextTop(), width);
                add(tip);
            }
            lastSection = section;
        }
        // The disclosure always comes after every ordinary block.
        if (fold != null) layoutFold(ctx, layout, x, width);
    }

    /** The disclosure holding the advanced sections, with a header per section. */
    private void layoutFold(UiContext ctx, ScreenLayout layout, int x, int width) {
        // Runs on every layout, so the previous pass's children are dropped before re-adding them.
        fold.clear();
        fold.setBounds(x, nextTop(), width, Disclosure.HEADER_H);
        focusTargets.add(fold);
        int descriptionLines = layout.descriptionLines();
        SectionSpec lastSection = null;
        for (int i = 0; i < foldBlocks.size(); i++) {
            Widget block = foldBlocks.get(i);
            SectionSpec section = foldSections.get(i);
            if (section != lastSection && section.titleKey() != null) {
                Page.SectionHeader header = new Page.SectionHeader(section.titleKey());
                // Headers and rows inside the fold are laid out at y 0; only the disclosure itself
                // is placed at the cursor.
                header.setBounds(x, 0, width, Page.SectionHeader.HEIGHT);
                fold.add(header);
                scroll.addPinnedHeader(header); // sticky while its rows run past the viewport
            }
            if (block instanceof OptionRow row) {
                row.layout(ctx, x, 0, width, descriptionLines);
                fold.add(row);
                focusTargets.add(row);
            } else if (block instanceof PresetPicker picker) {
                layoutPicker(ctx, picker, layout, x, 0, width);
                fold.add(picker);
                focusTargets.add(picker);
            }
            lastSection = section;
        }
        // Applied after the children are added and laid out.
        fold.setOpen(host.store().isFoldOpen(id.foldKey()), null);
        // Added after its children are filled and its open state applied, then marked as a section
        // break for the scroll view.
        add(fold);
        scroll.addSectionBreak(fold);
    }
}
