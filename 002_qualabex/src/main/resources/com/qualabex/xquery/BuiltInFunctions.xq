(: Signatures of the built-in functions, loaded by BuiltInFunctionLoader.
   Names and types use the prefixes of Constants.createDefaultNamespacesMap().
   A function with more than one signature has one declaration per arity, in order of arity. :)

module namespace ellefen = "http://www.datadirect.com/xquery";

(: Accessors :)
declare function ellefen-fn:node-name($arg as node()?) as xs:QName? external;
declare function ellefen-fn:nilled($arg as node()?) as xs:boolean? external;
declare function ellefen-fn:string() as xs:string external;
declare function ellefen-fn:string($arg as item()?) as xs:string external;
declare function ellefen-fn:data($arg as item()*) as xs:anyAtomicType* external;
declare function ellefen-fn:base-uri() as xs:anyURI? external;
declare function ellefen-fn:base-uri($arg as node()?) as xs:anyURI? external;
declare function ellefen-fn:document-uri($arg as node()?) as xs:anyURI? external;

(: Errors and diagnostics :)
declare function ellefen-fn:error() as empty-sequence() external;
declare function ellefen-fn:error($error as xs:QName) as empty-sequence() external;
declare function ellefen-fn:error($error as xs:QName?, $description as xs:string) as empty-sequence() external;
declare function ellefen-fn:error($error as xs:QName?, $description as xs:string, $error-object as item()*) as empty-sequence() external;
declare function ellefen-fn:trace($value as item()*, $label as xs:string) as item()* external;

(: Numeric functions ("numeric" is expanded by the loader into xs:integer, xs:decimal, xs:float and xs:double) :)
declare function ellefen-fn:abs($arg as numeric?) as numeric? external;
declare function ellefen-fn:ceiling($arg as numeric?) as numeric? external;
declare function ellefen-fn:floor($arg as numeric?) as numeric? external;
declare function ellefen-fn:round($arg as numeric?) as numeric? external;
declare function ellefen-fn:round-half-to-even($arg as numeric?) as numeric? external;
declare function ellefen-fn:round-half-to-even($arg as numeric?, $precision as xs:integer) as numeric? external;
declare function ellefen-fn:number() as xs:double external;
declare function ellefen-fn:number($arg as xs:anyAtomicType?) as xs:double external;

(: String functions :)
declare function ellefen-fn:codepoints-to-string($arg as xs:integer*) as xs:string external;
declare function ellefen-fn:string-to-codepoints($arg as xs:string?) as xs:integer* external;
declare function ellefen-fn:compare($comparand1 as xs:string?, $comparand2 as xs:string?) as xs:integer? external;
declare function ellefen-fn:compare($comparand1 as xs:string?, $comparand2 as xs:string?, $collation as xs:string) as xs:integer? external;
declare function ellefen-fn:codepoint-equal($comparand1 as xs:string?, $comparand2 as xs:string?) as xs:boolean? external;
declare function ellefen-fn:concat($arg1 as xs:anyAtomicType?, $arg2 as xs:anyAtomicType?) as xs:string external;
declare function ellefen-fn:string-join($arg1 as xs:string*, $arg2 as xs:string) as xs:string external;
declare function ellefen-fn:substring($sourceString as xs:string?, $startingLoc as xs:double) as xs:string external;
declare function ellefen-fn:substring($sourceString as xs:string?, $startingLoc as xs:double, $length as xs:double) as xs:string external;
declare function ellefen-fn:string-length() as xs:integer external;
declare function ellefen-fn:string-length($arg as xs:string?) as xs:integer external;
declare function ellefen-fn:normalize-space() as xs:string external;
declare function ellefen-fn:normalize-space($arg as xs:string?) as xs:string external;
declare function ellefen-fn:normalize-unicode($arg as xs:string?) as xs:string external;
declare function ellefen-fn:normalize-unicode($arg as xs:string?, $normalizationForm as xs:string) as xs:string external;
declare function ellefen-fn:upper-case($arg as xs:string?) as xs:string external;
declare function ellefen-fn:lower-case($arg as xs:string?) as xs:string external;
declare function ellefen-fn:translate($arg as xs:string?, $mapString as xs:string, $transString as xs:string) as xs:string external;
declare function ellefen-fn:encode-for-uri($uri-part as xs:string?) as xs:string external;
declare function ellefen-fn:iri-to-uri($iri as xs:string?) as xs:string external;
declare function ellefen-fn:escape-html-uri($uri as xs:string?) as xs:string external;
declare function ellefen-fn:contains($arg1 as xs:string?, $arg2 as xs:string?) as xs:boolean external;
declare function ellefen-fn:contains($arg1 as xs:string?, $arg2 as xs:string?, $collation as xs:string) as xs:boolean external;
declare function ellefen-fn:starts-with($arg1 as xs:string?, $arg2 as xs:string?) as xs:boolean external;
declare function ellefen-fn:starts-with($arg1 as xs:string?, $arg2 as xs:string?, $collation as xs:string) as xs:boolean external;
declare function ellefen-fn:ends-with($arg1 as xs:string?, $arg2 as xs:string?) as xs:boolean external;
declare function ellefen-fn:ends-with($arg1 as xs:string?, $arg2 as xs:string?, $collation as xs:string) as xs:boolean external;
declare function ellefen-fn:substring-before($arg1 as xs:string?, $arg2 as xs:string?) as xs:string external;
declare function ellefen-fn:substring-before($arg1 as xs:string?, $arg2 as xs:string?, $collation as xs:string) as xs:string external;
declare function ellefen-fn:substring-after($arg1 as xs:string?, $arg2 as xs:string?) as xs:string external;
declare function ellefen-fn:substring-after($arg1 as xs:string?, $arg2 as xs:string?, $collation as xs:string) as xs:string external;
declare function ellefen-fn:matches($input as xs:string?, $pattern as xs:string) as xs:boolean external;
declare function ellefen-fn:matches($input as xs:string?, $pattern as xs:string, $flags as xs:string) as xs:boolean external;
declare function ellefen-fn:replace($input as xs:string?, $pattern as xs:string, $replacement as xs:string) as xs:string external;
declare function ellefen-fn:replace($input as xs:string?, $pattern as xs:string, $replacement as xs:string, $flags as xs:string) as xs:string external;
declare function ellefen-fn:tokenize($input as xs:string?, $pattern as xs:string) as xs:string* external;
declare function ellefen-fn:tokenize($input as xs:string?, $pattern as xs:string, $flags as xs:string) as xs:string* external;

(: Functions on anyURI :)
declare function ellefen-fn:resolve-uri($relative as xs:string?) as xs:anyURI? external;
declare function ellefen-fn:resolve-uri($relative as xs:string?, $base as xs:string) as xs:anyURI? external;

(: Boolean functions :)
declare function ellefen-fn:true() as xs:boolean external;
declare function ellefen-fn:false() as xs:boolean external;
declare function ellefen-fn:boolean($arg as item()*) as xs:boolean external;
declare function ellefen-fn:not($arg as item()*) as xs:boolean external;

(: Functions on durations, dates and times :)
declare function ellefen-fn:years-from-duration($arg as xs:duration?) as xs:integer? external;
declare function ellefen-fn:months-from-duration($arg as xs:duration?) as xs:integer? external;
declare function ellefen-fn:days-from-duration($arg as xs:duration?) as xs:integer? external;
declare function ellefen-fn:hours-from-duration($arg as xs:duration?) as xs:integer? external;
declare function ellefen-fn:minutes-from-duration($arg as xs:duration?) as xs:integer? external;
declare function ellefen-fn:seconds-from-duration($arg as xs:duration?) as xs:decimal? external;
declare function ellefen-fn:dateTime($arg1 as xs:date?, $arg2 as xs:time?) as xs:dateTime? external;
declare function ellefen-fn:year-from-dateTime($arg as xs:dateTime?) as xs:integer? external;
declare function ellefen-fn:month-from-dateTime($arg as xs:dateTime?) as xs:integer? external;
declare function ellefen-fn:day-from-dateTime($arg as xs:dateTime?) as xs:integer? external;
declare function ellefen-fn:hours-from-dateTime($arg as xs:dateTime?) as xs:integer? external;
declare function ellefen-fn:minutes-from-dateTime($arg as xs:dateTime?) as xs:integer? external;
declare function ellefen-fn:seconds-from-dateTime($arg as xs:dateTime?) as xs:decimal? external;
declare function ellefen-fn:timezone-from-dateTime($arg as xs:dateTime?) as xs:dayTimeDuration? external;
declare function ellefen-fn:year-from-date($arg as xs:date?) as xs:integer? external;
declare function ellefen-fn:month-from-date($arg as xs:date?) as xs:integer? external;
declare function ellefen-fn:day-from-date($arg as xs:date?) as xs:integer? external;
declare function ellefen-fn:timezone-from-date($arg as xs:date?) as xs:dayTimeDuration? external;
declare function ellefen-fn:hours-from-time($arg as xs:time?) as xs:integer? external;
declare function ellefen-fn:minutes-from-time($arg as xs:time?) as xs:integer? external;
declare function ellefen-fn:seconds-from-time($arg as xs:time?) as xs:decimal? external;
declare function ellefen-fn:timezone-from-time($arg as xs:time?) as xs:dayTimeDuration? external;
declare function ellefen-fn:adjust-dateTime-to-timezone($arg as xs:dateTime?) as xs:dateTime? external;
declare function ellefen-fn:adjust-dateTime-to-timezone($arg as xs:dateTime?, $timezone as xs:dayTimeDuration?) as xs:dateTime? external;
declare function ellefen-fn:adjust-date-to-timezone($arg as xs:date?) as xs:date? external;
declare function ellefen-fn:adjust-date-to-timezone($arg as xs:date?, $timezone as xs:dayTimeDuration?) as xs:date? external;
declare function ellefen-fn:adjust-time-to-timezone($arg as xs:time?) as xs:time? external;
declare function ellefen-fn:adjust-time-to-timezone($arg as xs:time?, $timezone as xs:dayTimeDuration?) as xs:time? external;

(: Functions on QNames :)
declare function ellefen-fn:resolve-QName($qname as xs:string?, $element as element()) as xs:QName? external;
declare function ellefen-fn:QName($paramURI as xs:string?, $paramQName as xs:string) as xs:QName external;
declare function ellefen-fn:prefix-from-QName($arg as xs:QName?) as xs:NCName? external;
declare function ellefen-fn:local-name-from-QName($arg as xs:QName?) as xs:NCName? external;
declare function ellefen-fn:namespace-uri-from-QName($arg as xs:QName?) as xs:anyURI? external;
declare function ellefen-fn:namespace-uri-for-prefix($prefix as xs:string?, $element as element()) as xs:anyURI? external;
declare function ellefen-fn:in-scope-prefixes($element as element()) as xs:string* external;

(: Functions on nodes :)
declare function ellefen-fn:name() as xs:string external;
declare function ellefen-fn:name($arg as node()?) as xs:string external;
declare function ellefen-fn:local-name() as xs:string external;
declare function ellefen-fn:local-name($arg as node()?) as xs:string external;
declare function ellefen-fn:namespace-uri() as xs:anyURI external;
declare function ellefen-fn:namespace-uri($arg as node()?) as xs:anyURI external;
declare function ellefen-fn:lang($testlang as xs:string?) as xs:boolean external;
declare function ellefen-fn:lang($testlang as xs:string?, $node as node()) as xs:boolean external;
declare function ellefen-fn:root() as node() external;
declare function ellefen-fn:root($arg as node()?) as node()? external;

(: Functions on sequences :)
declare function ellefen-fn:empty($arg as item()*) as xs:boolean external;
declare function ellefen-fn:exists($arg as item()*) as xs:boolean external;
declare function ellefen-fn:distinct-values($arg as xs:anyAtomicType*) as xs:anyAtomicType* external;
declare function ellefen-fn:distinct-values($arg as xs:anyAtomicType*, $collation as xs:string) as xs:anyAtomicType* external;
declare function ellefen-fn:index-of($seqParam as xs:anyAtomicType*, $srchParam as xs:anyAtomicType) as xs:integer* external;
declare function ellefen-fn:index-of($seqParam as xs:anyAtomicType*, $srchParam as xs:anyAtomicType, $collation as xs:string) as xs:integer* external;
declare function ellefen-fn:insert-before($target as item()*, $position as xs:integer, $inserts as item()*) as item()* external;
declare function ellefen-fn:remove($target as item()*, $position as xs:integer) as item()* external;
declare function ellefen-fn:reverse($arg as item()*) as item()* external;
declare function ellefen-fn:subsequence($sourceSeq as item()*, $startingLoc as xs:double) as item()* external;
declare function ellefen-fn:subsequence($sourceSeq as item()*, $startingLoc as xs:double, $length as xs:double) as item()* external;
declare function ellefen-fn:unordered($sourceSeq as item()*) as item()* external;
declare function ellefen-fn:zero-or-one($arg as item()*) as item()? external;
declare function ellefen-fn:one-or-more($arg as item()*) as item()+ external;
declare function ellefen-fn:exactly-one($arg as item()*) as item() external;
declare function ellefen-fn:deep-equal($parameter1 as item()*, $parameter2 as item()*) as xs:boolean external;
declare function ellefen-fn:deep-equal($parameter1 as item()*, $parameter2 as item()*, $collation as xs:string) as xs:boolean external;
declare function ellefen-fn:count($arg as item()*) as xs:integer external;
declare function ellefen-fn:avg($arg as xs:anyAtomicType*) as xs:anyAtomicType? external;
declare function ellefen-fn:max($arg as xs:anyAtomicType*) as xs:anyAtomicType? external;
declare function ellefen-fn:max($arg as xs:anyAtomicType*, $collation as xs:string) as xs:anyAtomicType? external;
declare function ellefen-fn:min($arg as xs:anyAtomicType*) as xs:anyAtomicType? external;
declare function ellefen-fn:min($arg as xs:anyAtomicType*, $collation as xs:string) as xs:anyAtomicType? external;
declare function ellefen-fn:sum($arg as xs:anyAtomicType*) as xs:anyAtomicType external;
declare function ellefen-fn:sum($arg as xs:anyAtomicType*, $zero as xs:anyAtomicType?) as xs:anyAtomicType? external;
declare function ellefen-fn:id($arg as xs:string*) as element()* external;
declare function ellefen-fn:id($arg as xs:string*, $node as node()) as element()* external;
declare function ellefen-fn:idref($arg as xs:string*) as node()* external;
declare function ellefen-fn:idref($arg as xs:string*, $node as node()) as node()* external;
declare function ellefen-fn:doc($uri as xs:string?) as document-node()? external;
declare function ellefen-fn:doc-available($uri as xs:string?) as xs:boolean external;
declare function ellefen-fn:collection() as node()* external;
declare function ellefen-fn:collection($arg as xs:string?) as node()* external;

(: Context functions :)
declare function ellefen-fn:position() as xs:integer external;
declare function ellefen-fn:last() as xs:integer external;
declare function ellefen-fn:current-dateTime() as xs:dateTime external;
declare function ellefen-fn:current-date() as xs:date external;
declare function ellefen-fn:current-time() as xs:time external;
declare function ellefen-fn:implicit-timezone() as xs:dayTimeDuration external;
declare function ellefen-fn:default-collation() as xs:string external;
declare function ellefen-fn:static-base-uri() as xs:anyURI? external;

(: XQuery Update Facility :)
declare updating function ellefen-fn:put($node as node(), $uri as xs:string) as empty-sequence() external;

(: Constructor functions of the built-in atomic types :)
declare function ellefen-xs:ENTITY($arg as xs:anyAtomicType?) as xs:ENTITY? external;
declare function ellefen-xs:ID($arg as xs:anyAtomicType?) as xs:ID? external;
declare function ellefen-xs:IDREF($arg as xs:anyAtomicType?) as xs:IDREF? external;
declare function ellefen-xs:NCName($arg as xs:anyAtomicType?) as xs:NCName? external;
declare function ellefen-xs:NMTOKEN($arg as xs:anyAtomicType?) as xs:NMTOKEN? external;
declare function ellefen-xs:Name($arg as xs:anyAtomicType?) as xs:Name? external;
declare function ellefen-xs:QName($arg as xs:anyAtomicType?) as xs:QName? external;
declare function ellefen-xs:anyURI($arg as xs:anyAtomicType?) as xs:anyURI? external;
declare function ellefen-xs:base64Binary($arg as xs:anyAtomicType?) as xs:base64Binary? external;
declare function ellefen-xs:boolean($arg as xs:anyAtomicType?) as xs:boolean? external;
declare function ellefen-xs:byte($arg as xs:anyAtomicType?) as xs:byte? external;
declare function ellefen-xs:date($arg as xs:anyAtomicType?) as xs:date? external;
declare function ellefen-xs:dateTime($arg as xs:anyAtomicType?) as xs:dateTime? external;
declare function ellefen-xs:dayTimeDuration($arg as xs:anyAtomicType?) as xs:dayTimeDuration? external;
declare function ellefen-xs:decimal($arg as xs:anyAtomicType?) as xs:decimal? external;
declare function ellefen-xs:double($arg as xs:anyAtomicType?) as xs:double? external;
declare function ellefen-xs:duration($arg as xs:anyAtomicType?) as xs:duration? external;
declare function ellefen-xs:float($arg as xs:anyAtomicType?) as xs:float? external;
declare function ellefen-xs:gDay($arg as xs:anyAtomicType?) as xs:gDay? external;
declare function ellefen-xs:gMonth($arg as xs:anyAtomicType?) as xs:gMonth? external;
declare function ellefen-xs:gMonthDay($arg as xs:anyAtomicType?) as xs:gMonthDay? external;
declare function ellefen-xs:gYear($arg as xs:anyAtomicType?) as xs:gYear? external;
declare function ellefen-xs:gYearMonth($arg as xs:anyAtomicType?) as xs:gYearMonth? external;
declare function ellefen-xs:hexBinary($arg as xs:anyAtomicType?) as xs:hexBinary? external;
declare function ellefen-xs:int($arg as xs:anyAtomicType?) as xs:int? external;
declare function ellefen-xs:integer($arg as xs:anyAtomicType?) as xs:integer? external;
declare function ellefen-xs:language($arg as xs:anyAtomicType?) as xs:language? external;
declare function ellefen-xs:long($arg as xs:anyAtomicType?) as xs:long? external;
declare function ellefen-xs:negativeInteger($arg as xs:anyAtomicType?) as xs:negativeInteger? external;
declare function ellefen-xs:nonNegativeInteger($arg as xs:anyAtomicType?) as xs:nonNegativeInteger? external;
declare function ellefen-xs:nonPositiveInteger($arg as xs:anyAtomicType?) as xs:nonPositiveInteger? external;
declare function ellefen-xs:normalizedString($arg as xs:anyAtomicType?) as xs:normalizedString? external;
declare function ellefen-xs:positiveInteger($arg as xs:anyAtomicType?) as xs:positiveInteger? external;
declare function ellefen-xs:short($arg as xs:anyAtomicType?) as xs:short? external;
declare function ellefen-xs:string($arg as xs:anyAtomicType?) as xs:string? external;
declare function ellefen-xs:time($arg as xs:anyAtomicType?) as xs:time? external;
declare function ellefen-xs:token($arg as xs:anyAtomicType?) as xs:token? external;
declare function ellefen-xs:unsignedByte($arg as xs:anyAtomicType?) as xs:unsignedByte? external;
declare function ellefen-xs:unsignedInt($arg as xs:anyAtomicType?) as xs:unsignedInt? external;
declare function ellefen-xs:unsignedLong($arg as xs:anyAtomicType?) as xs:unsignedLong? external;
declare function ellefen-xs:unsignedShort($arg as xs:anyAtomicType?) as xs:unsignedShort? external;
declare function ellefen-xs:untypedAtomic($arg as xs:anyAtomicType?) as xs:untypedAtomic? external;
declare function ellefen-xs:yearMonthDuration($arg as xs:anyAtomicType?) as xs:yearMonthDuration? external;

(: Extension functions (implemented in mediator.xtuple.DDXQBuiltInFunctions and mediator.plan.BuiltInFunctionPhysOpImpl) :)
declare function ellefen:analyze-edi-from-string($converter as xs:string, $edi as xs:string) as document-node()? external;
declare function ellefen:analyze-edi-from-url($url as xs:string) as document-node()? external;
declare function ellefen:base64-to-string($content as xs:base64Binary?, $charset as xs:string) as xs:string? external;
declare function ellefen:convert-to-xml($input as xs:string, $converter as xs:string) as document-node() external;
declare function ellefen:decimal($arg as xs:anyAtomicType?) as xs:decimal? external;
declare function ellefen:edi-to-xml-from-string($converter as xs:string, $edi as xs:string, $report as document-node()?) as document-node()? external;
declare function ellefen:edi-to-xml-from-url($url as xs:string, $report as document-node()?) as document-node()? external;
declare function ellefen:format-date($value as xs:date?, $picture as xs:string) as xs:string? external;
declare function ellefen:format-date($value as xs:date?, $picture as xs:string, $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string? external;
declare function ellefen:format-dateTime($value as xs:dateTime?, $picture as xs:string) as xs:string? external;
declare function ellefen:format-dateTime($value as xs:dateTime?, $picture as xs:string, $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string? external;
declare function ellefen:format-time($value as xs:time?, $picture as xs:string) as xs:string? external;
declare function ellefen:format-time($value as xs:time?, $picture as xs:string, $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string? external;
declare function ellefen:format-number($value as numeric?, $picture as xs:string) as xs:string external;
declare function ellefen:format-number($value as numeric?, $picture as xs:string, $decimal-separator as xs:string?, $grouping-separator as xs:string?, $infinity as xs:string?, $minus-sign as xs:string?, $NaN as xs:string?, $percent as xs:string?, $per-mille as xs:string?, $zero-digit as xs:string?, $digit as xs:string?, $pattern-separator as xs:string?) as xs:string external;
declare function ellefen:http-delete($url as xs:string) as item()* external;
declare function ellefen:http-delete($url as xs:string, $request as node()?) as item()* external;
declare function ellefen:http-get($url as xs:string) as item()* external;
declare function ellefen:http-get($url as xs:string, $request as node()?) as item()* external;
declare function ellefen:http-head($url as xs:string) as item()* external;
declare function ellefen:http-head($url as xs:string, $request as node()?) as item()* external;
declare function ellefen:http-options($url as xs:string) as item()* external;
declare function ellefen:http-options($url as xs:string, $request as node()?) as item()* external;
declare function ellefen:http-trace($url as xs:string) as item()* external;
declare function ellefen:http-trace($url as xs:string, $request as node()?) as item()* external;
declare function ellefen:http-post($url as xs:string, $payload as node()?) as item()* external;
declare function ellefen:http-post($url as xs:string, $payload as node()?, $request as node()?) as item()* external;
declare function ellefen:http-put($url as xs:string, $payload as node()?) as item()* external;
declare function ellefen:http-put($url as xs:string, $payload as node()?, $request as node()?) as item()* external;
declare function ellefen:info() as document-node() external;
declare function ellefen:isValid($node as node(), $schema as xs:string) as xs:boolean external;
declare function ellefen:javaCast($object, $class as xs:string) as item()? external;
declare function ellefen:ltrim($arg as xs:string?) as xs:string? external;
declare function ellefen:parse($content as xs:string) as document-node() external;
declare function ellefen:parse-base64($content as xs:base64Binary) as document-node() external;
declare function ellefen:rtrim($arg as xs:string?) as xs:string? external;
declare function ellefen:serialize($items as item()*, $options as xs:string) as xs:string external;
declare function ellefen:serialize-to-base64($items as item()*) as xs:base64Binary external;
declare function ellefen:serialize-to-base64($items as item()*, $options as xs:string) as xs:base64Binary external;
declare function ellefen:serialize-to-url($items as item()*, $url as xs:string, $options as xs:string) as empty-sequence() external;
declare function ellefen:sql-delete($row as element()) as empty-sequence() external;
declare function ellefen:sql-insert($table as xs:string, $column as xs:string, $value as xs:anyAtomicType?) as empty-sequence() external;
declare function ellefen:sql-update($row as element(), $column as xs:string, $value as xs:anyAtomicType?) as empty-sequence() external;
declare function ellefen:trim($arg as xs:string?) as xs:string? external;
declare function ellefen:validate($node as node(), $schema as xs:string) as node() external;
declare function ellefen:validate-and-report($node as node(), $schema as xs:string) as node() external;
declare function ellefen:wscall($location as node(), $payload as node()) as node()? external;
declare function ellefen:wscall($location as node(), $header as node(), $payload as node()) as node()? external;

(: Mediator functions :)
declare function ellefen-me:is-bound($name as xs:string) as xs:boolean external;

(: SQL functions (further arities of db2-xmlquery repeat the pair $value, $name) :)
declare function ellefen-sql:db2-xmlquery($query as xs:string) as item()* external;
declare function ellefen-sql:db2-xmlquery($query as xs:string, $value as item()*, $name as xs:string) as item()* external;

(: SQL adapter functions used in rewritten queries :)
declare function ellefen-sa:col($row as item()*, $column as xs:string, $nullable as xs:integer, $type as xs:integer) as xs:anyAtomicType? external;
declare function ellefen-sa:ddo($nodes as item()*) as item()* external;
declare function ellefen-sa:extKeyVal($row as item()*, $variable as item()*, $treeId as xs:integer, $fixedId as xs:integer, $occurrence as xs:integer) as xs:anyAtomicType* external;
declare function ellefen-sa:extVarInstance($variable as item()*, $index as item()*) as item()* external;
declare function ellefen-sa:extVarInstances() as xs:integer* external;
declare function ellefen-sa:extvar($variable as item()*, $type as xs:integer, $occurrence as xs:integer) as item()* external;
declare function ellefen-sa:i2av($arg as item()*) as xs:anyAtomicType* external;
declare function ellefen-sa:i2n($arg as item()*) as node()* external;
declare function ellefen-sa:ifNull($arg as item()*, $default as item()*) as item()* external;
declare function ellefen-sa:keyVal($row as item()*) as xs:anyAtomicType* external;
declare function ellefen-sa:pknode($node as item()*) as item()* external;
declare function ellefen-sa:sortGroup($arg1 as item()*, $arg2 as item()*) as item()* external;
declare function ellefen-sa:str2xmlcol($arg as item()*) as item()* external;
declare function ellefen-sa:table($catalog as xs:string?, $schema as xs:string?, $table as xs:string) as element()* external;
declare function ellefen-sa:xmlcol($row as item()*, $column as xs:string) as node()* external;
declare function ellefen-sa:xmlquery($query as item()*) as item()* external;
declare function ellefen-sa:xmlunwrap($value as item()*, $kind as xs:integer, $atomicType as xs:integer) as item()* external;
