package org.apmem.tools;

public final class R {
    public static final class attr {
        public static final int debugDraw = 2130772000;
        public static final int horizontalSpacing = 2130771997;
        public static final int layout_horizontalSpacing = 2130772002;
        public static final int layout_newLine = 2130772001;
        public static final int layout_verticalSpacing = 2130772003;
        public static final int orientation = 2130771999;
        public static final int verticalSpacing = 2130771998;
    }
    public static final class id {
        public static final int horizontal = 2131361804;
        public static final int vertical = 2131361805;
    }
    public static final class styleable {
        /** Attributes that can be used with a FlowLayout.
           <p>Includes the following attributes:</p>
           <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #FlowLayout_debugDraw org.apmem.tools:debugDraw}</code></td><td></td></tr>
          <tr><td><code>{@link #FlowLayout_horizontalSpacing org.apmem.tools:horizontalSpacing}</code></td><td></td></tr>
          <tr><td><code>{@link #FlowLayout_orientation org.apmem.tools:orientation}</code></td><td></td></tr>
          <tr><td><code>{@link #FlowLayout_verticalSpacing org.apmem.tools:verticalSpacing}</code></td><td></td></tr>
          </table>
          @see #FlowLayout_debugDraw
          @see #FlowLayout_horizontalSpacing
          @see #FlowLayout_orientation
          @see #FlowLayout_verticalSpacing
         */
        public static final int[] FlowLayout = {
            0x7f01001d, 0x7f01001e, 0x7f01001f,
            0x7f010020
        };
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#debugDraw}
          attribute's value can be found in the {@link #FlowLayout} array.
          */
        public static final int FlowLayout_debugDraw = 3;
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#horizontalSpacing}
          attribute's value can be found in the {@link #FlowLayout} array.
          */
        public static final int FlowLayout_horizontalSpacing = 0;
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#orientation}
          attribute's value can be found in the {@link #FlowLayout} array.
          */
        public static final int FlowLayout_orientation = 2;
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#verticalSpacing}
          attribute's value can be found in the {@link #FlowLayout} array.
          */
        public static final int FlowLayout_verticalSpacing = 1;
        /** Per-child layout information associated with a FlowLayout.
           <p>Includes the following attributes:</p>
           <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #FlowLayout_LayoutParams_layout_horizontalSpacing org.apmem.tools:layout_horizontalSpacing}</code></td><td></td></tr>
          <tr><td><code>{@link #FlowLayout_LayoutParams_layout_newLine org.apmem.tools:layout_newLine}</code></td><td></td></tr>
          <tr><td><code>{@link #FlowLayout_LayoutParams_layout_verticalSpacing org.apmem.tools:layout_verticalSpacing}</code></td><td></td></tr>
          </table>
          @see #FlowLayout_LayoutParams_layout_horizontalSpacing
          @see #FlowLayout_LayoutParams_layout_newLine
          @see #FlowLayout_LayoutParams_layout_verticalSpacing
         */
        public static final int[] FlowLayout_LayoutParams = {
            0x7f010021, 0x7f010022, 0x7f010023
        };
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#layout_horizontalSpacing}
          attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
          */
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#layout_newLine}
          attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
          */
        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        /**
          <p>This symbol is the offset where the {@link org.apmem.tools.R.attr#layout_verticalSpacing}
          attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
          */
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
    };
}
