// Paper API stand-in: no translations here, so translatable parts render empty.
package io.papermc.paper.text;

import net.kyori.adventure.text.flattener.ComponentFlattener;

public final class PaperComponents { public static ComponentFlattener flattener() { return ComponentFlattener.textOnly(); } }
