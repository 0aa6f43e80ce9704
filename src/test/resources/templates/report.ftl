姓名：${name}
<#list items as item>${item}
</#list>