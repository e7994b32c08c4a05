(: Turns the explain document of ExplainPlanVisitor into an XHTML page.
   $planExplainDoc is the explain document, $resourceLocation the base location of the
   style sheet the page links to. The explain document has no namespace, hence the *: tests. :)

declare default element namespace "http://www.w3.org/1999/xhtml";

declare variable $resourceLocation as xs:string external;
declare variable $planExplainDoc as document-node() external;

declare function local:operator($operator as element()) as element()
{
  <li class="operator">
    <span class="type">{ string($operator/@type) }</span>
    {
      if ($operator/*:variable)
      then <span class="variables">({
             string-join(for $v in $operator/*:variable return concat('$', $v/@name), ', ')
           })</span>
      else ()
    }
    {
      if ($operator/*:property)
      then <table class="properties">{
             for $p in $operator/*:property
             return <tr><td class="name">{ string($p/@name) }</td><td class="value">{ string($p/@value) }</td></tr>
           }</table>
      else ()
    }
    {
      for $code in $operator/(*:query | *:sql | *:stream-plan)
      return <pre class="{ local-name($code) }">{ string($code) }</pre>
    }
    {
      if ($operator/*:operator)
      then <ul>{ for $child in $operator/*:operator return local:operator($child) }</ul>
      else ()
    }
  </li>
};

document {
  <html>
    <head>
      <title>Query plan</title>
      <link rel="stylesheet" type="text/css" href="{ $resourceLocation }/plan.css"/>
    </head>
    <body>
      {
        for $plan in $planExplainDoc/*:explain/*:plan
        return
          <div class="plan">
            <h2>{ string($plan/@name) }</h2>
            <ul>{ for $operator in $plan/*:operator return local:operator($operator) }</ul>
          </div>
      }
    </body>
  </html>
}
