#!/usr/bin/env bash
# Builds the program, prepares its working folder run/ (git-ignored) and starts MydocMain there.
# Extra arguments go to the JVM, e.g. -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8085.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B install -DskipTests
RUN="$PWD/run"
mkdir -p "$RUN/obrolio" "$RUN/static"
# The note editor's and the code editor's scripts, from the npm registry, at the paths they load.
fetch() { # package folder-in-static path-in-package...
    local pkg=$1 dest="$RUN/static/$2"; shift 2
    [ -d "$dest" ] && return
    local tmp; tmp=$(mktemp -d)
    (cd "$tmp" && npm pack -q "$pkg" >/dev/null && tar xzf ./*.tgz)
    mkdir -p "$dest"
    for p in "$@"; do cp -r "$tmp/package/$p" "$dest/"; done
    rm -rf "$tmp"
}
fetch jquery@1.9.1 jquery-1.8.2 jquery.min.js
fetch mathjax@2.5.1 MathJax-2.5.3 MathJax.js config extensions jax fonts localization
fetch @highlightjs/cdn-assets@10.0.0 highlight-8.6 highlight.min.js styles
[ -f "$RUN/static/highlight-8.6/highlight.pack.js" ] || mv "$RUN/static/highlight-8.6/highlight.min.js" "$RUN/static/highlight-8.6/highlight.pack.js"
[ -f "$RUN/static/highlight-8.6/styles/default.css" ] || cp "$RUN/static/highlight-8.6/styles/default.min.css" "$RUN/static/highlight-8.6/styles/default.css"
fetch codemirror@5.65.21 codemirror lib mode addon keymap
# JavaFX goes on the module path, everything else on the class path.
mvn -q -B -f gui-mydoc/pom.xml dependency:build-classpath -Dmdep.outputFile="$RUN/.classpath"
cp=$(cat "$RUN/.classpath")
fx=$(tr ':' '\n' <<<"$cp" | grep /org/openjfx/ | paste -sd:)
other=$(tr ':' '\n' <<<"$cp" | grep -v /org/openjfx/ | paste -sd:)
cd "$RUN"
exec java --module-path "$fx" --add-modules javafx.controls,javafx.web,javafx.swing "$@" \
    -cp "$OLDPWD/gui-mydoc/target/classes:$other" obrolio.gui.mydoc.MydocMain
