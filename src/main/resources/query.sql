<?xml version="1.0"?>
<g:searchrequest xmlns:g="DAV:">
<g:sql>select "urn:schemas:httpmail:subject", "urn:schemas:calendar:location", "urn:schemas:calendar:dtstart", "urn:schemas:calendar:dtend" from "/exchange/user2/Calendar"</g:sql>
</g:searchrequest>
