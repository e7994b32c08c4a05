module namespace geo = "urn:geo";
import module namespace m = "urn:math" at "lib/math.xqm";
declare function geo:area($r) { $r * $r * $m:pi };
